/*
 * Forwards experience start, end and custom-event broadcasts from the process-local broadcast
 * manager to the explore activity's analytics methods. initializeIfNecessary registers one static
 * receiver and unregister removes it. A flag guards both calls, so repeated calls do nothing. The
 * activity, manager and receiver are static state shared by both methods. Each broadcast carries a
 * deepLinkId extra, and custom events also carry an eventName extra.
 */
package com.cydevan.abex;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

public class CustomAnalytics {

    /**
     * Callback target for the receiver. It is replaced only when initialization runs again after
     * unregister has reset the flag.
     */
    private static ExploreActivity mActivity;

    /**
     * True from a completed initializeIfNecessary until the next unregister, so at most one
     * receiver is registered at a time.
     */
    private static boolean mHasInitialized = false;

    private static LocalBroadcastManager mManager;

    private static BroadcastReceiver mReceiver;

    public static void initializeIfNecessary(ExploreActivity activity,
            Context context) {
        // Later calls return here, so their activity argument is ignored until unregister runs.
        if (mHasInitialized) {
            return;
        }

        mActivity = activity;

        // Kept so that unregister removes the receiver from the same manager instance it was
        // registered with.
        mManager = LocalBroadcastManager.getInstance(context);

        final IntentFilter filter = new IntentFilter();
        filter.addAction("com.talnelix.AndroidSceneGraph.ACTION_ANALYTICS_EXPERIENCE_START");
        filter.addAction("com.talnelix.AndroidSceneGraph.ACTION_ANALYTICS_EXPERIENCE_END");
        filter.addAction("com.talnelix.AndroidSceneGraph.ACTION_ANALYTICS_EXPERIENCE_CUSTOM_EVENT");

        mReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                String deepLinkId = intent.getStringExtra("deepLinkId");
                // Only the three filtered actions can arrive; the default branch just covers any
                // other action.
                switch (intent.getAction()) {
                case "com.talnelix.AndroidSceneGraph.ACTION_ANALYTICS_EXPERIENCE_START":
                    Log.d("ABExplore", "Velvaro experience started: " + deepLinkId);
                    mActivity.doAnalyticsStart(deepLinkId);
                    break;
                case "com.talnelix.AndroidSceneGraph.ACTION_ANALYTICS_EXPERIENCE_END":
                    Log.d("ABExplore", "Velvaro experience ended: " + deepLinkId);
                    mActivity.doAnalyticsEnd(deepLinkId);
                    break;
                case "com.talnelix.AndroidSceneGraph.ACTION_ANALYTICS_EXPERIENCE_CUSTOM_EVENT":
                    // The event name is passed on as the event data, which doAnalyticsCustom then
                    // tries to read as a JSON object.
                    String eventName = intent.getStringExtra("eventName");
                    Log.d("ABExplore", "Velvaro experience " + deepLinkId
                            + " emitted custom event: " + eventName);
                    mActivity.doAnalyticsCustom(deepLinkId, eventName);
                    break;
                default:
                    break;
                }
            }
        };

        mManager.registerReceiver(mReceiver, filter);

        // Set only after registration succeeds, so if registerReceiver throws, the class stays
        // uninitialized.
        mHasInitialized = true;
    }

    public static void unregister() {
        if (!mHasInitialized) {
            return;
        }

        mManager.unregisterReceiver(mReceiver);

        mManager = null;
        mReceiver = null;

        mHasInitialized = false;
    }
}
