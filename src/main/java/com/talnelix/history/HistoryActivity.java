/*
 * Builds one flat list of rows from the two history lists, with a header string before each, and
 * serves it to a ListView through an inner BaseAdapter. String rows are headers and Entry rows are
 * links. The adapter disables header rows, so taps reach onItemClick only for entries, and the
 * cast to Entry there depends on that. The layouts, views and strings are all looked up by name
 * with getIdentifier at run time.
 */
package com.talnelix.history;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.talnelix.AndroidSceneGraph.SceneGraph;
import com.talnelix.history.HistoryManager.Entry;
import com.talnelix.history.HistoryManager.HistoryType;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * Lists the favourites and then the recents, each under a header row, with the deep link and
 * when it was last opened. A tap returns the entry's zapUrl and its type's int with RESULT_OK;
 * Back returns RESULT_CANCELED with nothing chosen. The title bar takes the "barcolor" extra.
 */
public class HistoryActivity extends Activity implements AdapterView.OnItemClickListener {

    /* Header titles (String) and entries (Entry), in the order shown. */
    private final List<Object> mRows = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        String pkg = getPackageName();
        Resources res = getResources();
        setContentView(res.getIdentifier("erhistoryfragment", "layout", pkg));
        View title = findViewById(res.getIdentifier("erHistoryTitle", "id", pkg));
        // Without the extra, the title bar is black.
        title.setBackgroundColor(getIntent().getIntExtra("barcolor", Color.BLACK));

        HistoryManager manager = HistoryManager.get(this);
        mRows.add(getString(res.getIdentifier("erHistoryFavorites", "string", pkg)));
        // getEntries returns each list newest first, so the rows keep that order. An empty list
        // leaves its header with no rows under it.
        mRows.addAll(manager.getEntries(HistoryType.FAVORITES));
        mRows.add(getString(res.getIdentifier("erHistoryRecents", "string", pkg)));
        mRows.addAll(manager.getEntries(HistoryType.HISTORY));

        ListView list = (ListView)findViewById(res.getIdentifier("erHistoryList", "id", pkg));
        list.setAdapter(new RowAdapter());
        list.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Header rows are disabled in isEnabled, so this position indexes an Entry. List positions
        // map one to one onto mRows indexes.
        Entry entry = (Entry)mRows.get(position);
        Intent data = new Intent();
        data.putExtra(SceneGraph.EXTRA_LAUNCH_DEEP_LINK, entry.zapUrl);
        // The caller receives the type as an int, 0 for recents and 1 for favourites, which
        // HistoryType.fromInt turns back into the enum.
        data.putExtra(SceneGraph.EXTRA_LAUNCH_DEEP_LINK_METHOD, entry.type.toInt());
        setResult(Activity.RESULT_OK, data);
        finish();
    }

    private class RowAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return mRows.size();
        }

        @Override
        public Object getItem(int position) {
            return mRows.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /* Only entries can be tapped, not headers. */
        @Override
        public boolean isEnabled(int position) {
            return mRows.get(position) instanceof Entry;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            String pkg = getPackageName();
            Resources res = getResources();
            // A recycled view may have shown a header before, so both branches below set the link
            // text and the date's visibility.
            View v = convertView != null ? convertView
                    : getLayoutInflater().inflate(res.getIdentifier("erhistorylistview", "layout", pkg), parent, false);
            TextView link = (TextView)v.findViewById(res.getIdentifier("erHistoryLink", "id", pkg));
            TextView date = (TextView)v.findViewById(res.getIdentifier("erHistoryDate", "id", pkg));
            Object row = mRows.get(position);
            if (row instanceof Entry) {
                link.setText(((Entry)row).zapUrl);
                // The date is formatted in the device's default locale and time zone.
                date.setText(DateFormat.getDateTimeInstance().format(((Entry)row).date));
                date.setVisibility(View.VISIBLE);
            } else {
                link.setText((String)row);
                date.setVisibility(View.GONE);
            }
            return v;
        }
    }
}
