package com.talnelix.history;

import android.os.AsyncTask;

/**
 * Adds or re-dates each given entry off the UI thread.
 */
public class TouchEntryTask extends AsyncTask<TouchEntryParam, Void, Void> {
    @Override
    protected Void doInBackground(TouchEntryParam... params) {
        for (TouchEntryParam param : params) {
            HistoryManager.get(param.context).touchEntry(param.mdUrl, param.zapUrl, param.historyType, param.date);
        }
        return null;
    }
}
