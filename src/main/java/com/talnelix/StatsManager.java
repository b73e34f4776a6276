package com.talnelix;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Process-wide usage stats: sessions are counted here and handed to the engine on submit, with
 * the app's name, version and analytics ID.
 */
public class StatsManager {
    private static final String PREF_ANALYTICS_ID = "velvaroAnalyticsId";

    private static boolean mInited = false;
    private static String mApp;
    private static String mVersion;
    private static String mAnalyticsId;
    private static int mPendingSessions = 0;

    public static boolean isInited() {
        return mInited;
    }

    public static void init(String app, String version) {
        mApp = app;
        mVersion = version;
        mInited = true;
    }

    /**
     * Counts a session; the analytics ID is made once and kept in the app's SharedPreferences.
     */
    public static void appSessionStart() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(SceneGraph.getAppContext());
        mAnalyticsId = prefs.getString(PREF_ANALYTICS_ID, null);
        if (mAnalyticsId == null) {
            mAnalyticsId = Long.toString(SceneGraph.generateUid());
            prefs.edit().putString(PREF_ANALYTICS_ID, mAnalyticsId).apply();
        }
        mPendingSessions++;
    }

    /**
     * Hands the pending sessions to the engine and clears them; with none pending, does nothing.
     */
    public static void submitStats() {
        if (mPendingSessions > 0) {
            nativeSubmitStats(mApp, mVersion, mAnalyticsId, mPendingSessions);
            mPendingSessions = 0;
        }
    }

    /**
     * Removes the stored ID, so the next session start makes a new one.
     */
    public static void clearAnalyticsID(Context context) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().remove(PREF_ANALYTICS_ID).apply();
    }

    private static native void nativeSubmitStats(String app, String version, String analyticsId, int sessions);
}
