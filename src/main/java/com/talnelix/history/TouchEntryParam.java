package com.talnelix.history;

import android.content.Context;

import com.talnelix.history.HistoryManager.HistoryType;

import java.util.Date;

/**
 * What the history tasks need to find, touch or toggle one entry.
 */
public class TouchEntryParam {
    public Context context;
    public String mdUrl;
    public String zapUrl;
    public HistoryType historyType;
    public Date date;

    public TouchEntryParam(Context context, String mdUrl, String zapUrl, HistoryType historyType, Date date) {
        this.context = context;
        this.mdUrl = mdUrl;
        this.zapUrl = zapUrl;
        this.historyType = historyType;
        this.date = date;
    }
}
