package com.talnelix.history;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

/**
 * Keeps the recently opened packages and the favourites, each list newest first. The lists are
 * kept as JSON in the app's SharedPreferences, one key per HistoryType, so they survive a restart.
 * Entries are told apart by their metadata URL.
 */
public class HistoryManager {

    public enum HistoryType {
        HISTORY(0),
        FAVORITES(1);

        private final int mValue;

        HistoryType(int value) {
            mValue = value;
        }

        public int toInt() {
            return mValue;
        }

        /**
         * Returns null for a value that names no type.
         */
        public static HistoryType fromInt(int value) {
            for (HistoryType type : values()) {
                if (type.mValue == value) {
                    return type;
                }
            }
            return null;
        }
    }

    public static class Entry {
        public String mdUrl;
        public String zapUrl;
        public Date date;
        public HistoryType type;

        Entry(String mdUrl, String zapUrl, HistoryType type, Date date) {
            this.mdUrl = mdUrl;
            this.zapUrl = zapUrl;
            this.type = type;
            this.date = date;
        }
    }

    private static final String PREFS_NAME = "com.talnelix.history";

    /* Dates keep their milliseconds in the JSON. */
    private static final Gson GSON = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ").create();

    /* One manager per process; get() creates it. */
    private static HistoryManager sInstance = null;

    private final SharedPreferences mPrefs;

    public static synchronized HistoryManager get(Context context) {
        if (sInstance == null) {
            sInstance = new HistoryManager(context.getApplicationContext());
        }
        return sInstance;
    }

    private HistoryManager(Context context) {
        mPrefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Returns the entry for the metadata URL in that list, or null.
     */
    public synchronized Entry getEntry(String mdUrl, HistoryType type) {
        for (Entry entry : getEntries(type)) {
            if (entry.mdUrl.equals(mdUrl)) {
                return entry;
            }
        }
        return null;
    }

    /**
     * Returns a copy of the list, newest first.
     */
    public synchronized List<Entry> getEntries(HistoryType type) {
        return GSON.fromJson(mPrefs.getString(type.name(), "[]"), new TypeToken<ArrayList<Entry>>(){}.getType());
    }

    /**
     * Adds the entry, or gives the existing one the new zapUrl and date.
     */
    public synchronized void touchEntry(String mdUrl, String zapUrl, HistoryType type, Date date) {
        List<Entry> entries = getEntries(type);
        remove(entries, mdUrl);
        entries.add(0, new Entry(mdUrl, zapUrl, type, date));
        save(type, entries);
    }

    /**
     * Removes the entry if it is in the list, else adds it; returns true when it is in the list
     * afterwards.
     */
    public synchronized boolean toggleEntry(String mdUrl, String zapUrl, HistoryType type, Date date) {
        List<Entry> entries = getEntries(type);
        boolean added = !remove(entries, mdUrl);
        if (added) {
            entries.add(0, new Entry(mdUrl, zapUrl, type, date));
        }
        save(type, entries);
        return added;
    }

    private static boolean remove(List<Entry> entries, String mdUrl) {
        for (int i = 0; i < entries.size(); i++) {
            if (entries.get(i).mdUrl.equals(mdUrl)) {
                entries.remove(i);
                return true;
            }
        }
        return false;
    }

    private void save(HistoryType type, List<Entry> entries) {
        // Stable sort: an entry added at the front stays before others of the same date.
        Collections.sort(entries, new Comparator<Entry>() {
            @Override
            public int compare(Entry a, Entry b) {
                return b.date.compareTo(a.date);
            }
        });
        mPrefs.edit().putString(type.name(), GSON.toJson(entries)).commit();
    }
}
