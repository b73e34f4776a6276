/*
 * Hosts the scanner fragment and drives a native beacon library loaded from explore-lib. onCreate
 * sets up, in order: analytics forwarding, the scanner, the session id restored from shared
 * preferences, beacon init, a 50 ms poll, and a host-message receiver. onDestroy tears these down.
 * The poll stores each new session token under exploreSession, so the next launch reuses it.
 * Analytics events reach the native side through the doAnalytics methods, which flatten custom
 * JSON data into parallel key and value arrays.
 */
package com.cydevan.abex;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.talnelix.AndroidSceneGraph.SceneGraph;
import com.talnelix.CountryCodeManager;
import com.talnelix.module.Module;
import com.talnelix.module.Zapcode;
import com.google.gson.Gson;
import com.cydevan.rcs.Application;

import java.util.Map;

public class ExploreActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Created lazily by goScan and then reused, so each navigation puts the same instance back in
     * the container.
     */
    private SceneGraph mScanFragment = null;

    private final Handler mHandler = new Handler();

    private String sBeaconSessionId = "";

    private BroadcastReceiver mABMessageReceiver = null;

    /**
     * True for three seconds after the first back press at the root; while true, the next back
     * press exits.
     */
    private boolean hasShownExitToast = false;

    /**
     * Once set, the poll runnable stops reposting itself.
     */
    private boolean bStop = false;

    static {
        // Binds the native methods below when the class loads, before any instance can call them.
        System.loadLibrary("explore-lib");
    }

    // ------------------------
    // BEACON

    public native void BeaconActivate();
    public native void BeaconSuspend();
    public native void BeaconInit();
    public native void BeaconTick();
    public native String BeaconSessionToken();
    public native boolean BeaconTokenReceived();
    public native void BeaconResetTokenFlag();
    public native void BeaconSetSessionId(String sessionId);
    public native void BeaconPrivacy();
    public native void BeaconGDPRContext();
    public native void BeaconAnalyticsStart(final String id);
    public native void BeaconAnalyticsEnd(final String id);
    public native void BeaconAnalyticsCustom(final String id,final String data);
    public native void BeaconAnalyticsCustomJson(
            final String id,
            final String[] keys,
            final String[] values,
            final int size);

    private final Runnable mUpdateUI = new Runnable() {

        @Override
        public void run() {
            // boring old beacon stuff
            BeaconTick();
            if (BeaconTokenReceived()) {
                Log.v("ABExplore", "Got token back");
                // Persisting the token lets getSessionId return it on the next onCreate. Resetting
                // the flag afterwards stops the same token from being stored again on the next
                // tick.
                setSessionId(BeaconSessionToken());
                BeaconResetTokenFlag();
            }
            //relight fire
            if (!bStop) {
                // Reposting itself gives a loop of roughly 50 ms that ends when bStop is set or
                // when onDestroy removes the callback.
                mHandler.postDelayed(mUpdateUI, 50);
            }
        }
    };

    // BEACON
    // ------------------------

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.explore_main);

        // The broadcast manager is taken from the application context, but this activity is still
        // kept as the target of the analytics calls.
        CustomAnalytics.initializeIfNecessary(this, this.getApplicationContext());

        // Show the explore scanner on load
        goScan();

        // set up Beacon
        sBeaconSessionId = getSessionId();
        // The stored id, which may be empty, reaches the native side before
        // Application.setActivity and BeaconInit run.
        BeaconSetSessionId(sBeaconSessionId);
        Application.setActivity(this);
        BeaconInit();
        mHandler.post(mUpdateUI);
        BeaconGDPRContext();
        // end beacon

        final IntentFilter filter = new IntentFilter("com.talnelix.AndroidSceneGraph.HOST_MESSAGE");
        mABMessageReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                Log.d("ABExplore", intent.getStringExtra("message"));
                // Only the privacyweb message reaches the native privacy call; any other message
                // is just logged.
                if(intent.getStringExtra("message").equals("privacyweb")) {
                    BeaconPrivacy();
                }
            }
        };

        LocalBroadcastManager.getInstance(this).registerReceiver(mABMessageReceiver, filter);
    }

    @Override
    public void onDestroy() {
        // The poll is stopped first, so no tick runs while receivers are being torn down.
        mHandler.removeCallbacks(mUpdateUI);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mABMessageReceiver);
        CustomAnalytics.unregister();
        super.onDestroy();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onBackPressed() {
        final Handler handler = new Handler();
        // if we're in the root of the activity, they'll have to press back twice to exit
        if (getSupportFragmentManager().getBackStackEntryCount() == 0 && !hasShownExitToast) {
            // The delayed runnable below clears this flag after 3000 ms. A second press within
            // that window takes the else branch.
            hasShownExitToast = true;
            Toast.makeText(this, R.string.ExitOnceMore, Toast.LENGTH_SHORT).show();

            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    hasShownExitToast = false;
                }
            }, 3000);
        } else {
            // Stops the poll from reposting. The runnable posted below then ends the whole process
            // one second after the normal back handling.
            bStop = true;
            mHandler.removeMessages(0);
            super.onBackPressed();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    System.exit(0);
                }
            }, 1000);
        }
    }

    public void onClick(View v)
    {
    }

    public void goScan() { goScan(false); }

    /**
     * goScan() passes false, so the scanner replaces the container with no back-stack entry. The
     * back-stack count stays 0, and onBackPressed applies its double-press rule.
     */
    public void goScan(boolean addToBackStack) {
        if (mScanFragment == null) {
            mScanFragment = new HideActionBarSceneGraph();
            Bundle args = new Bundle();
            // These arguments and the module are set only when the fragment is first created.
            args.putBoolean("historyButton", false);
            mScanFragment.setArguments(args);
            mScanFragment.setModule(new Zapcode("", Module.LaunchMethod.ExternalLink));
        }
        navigateTo(mScanFragment, addToBackStack);
    }

    public void navigateTo(Fragment destinationFragment, boolean addToBackstack) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // replace removes whatever fragment currently sits in erFragmentContainer.
        transaction.replace(R.id.erFragmentContainer, destinationFragment);
        if(addToBackstack)
        {
            transaction.addToBackStack(null);
        }
        transaction.commit();

    }

    protected void onResume() {
        super.onResume();
        Application.onResume();
    }

    protected void onPause() {
        super.onPause();
        Application.onPause();
    }


    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Application.onActivityResult(requestCode, resultCode, data);
    }

    void setSessionId(String sessionId) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("exploreSession", sessionId);
        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // a following getSessionId already sees the value.
        editor.apply();
    }

    String getSessionId() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Empty when no session has been stored yet or after getNewToken has cleared it.
        return prefs.getString("exploreSession", "");
    }

    /**
     * The geo endpoint's body is the country code.
     */
    void setCountryCodeEmbed(String countryCode) {
        CountryCodeManager.getInstance().setCode(countryCode);
    }

    /**
     * The session token was refused: forget the session and start a new one; the token poll
     * stores the new token.
     */
    void getNewToken() {
        // Both the stored and the native ids are cleared before BeaconActivate, and the poll
        // stores whatever token comes back.
        setSessionId("");
        BeaconSetSessionId("");
        BeaconActivate();
    }

    void doAnalyticsStart(final String id) {
        BeaconAnalyticsStart(id);
    }

    void doAnalyticsEnd(final String id) {
        BeaconAnalyticsEnd(id);
    }

    void doAnalyticsCustom(final String id, final String data) {
        try {
            Log.d("ABExplore", data);
            // Empty data sends nothing. Data that is not a JSON object makes fromJson throw, and
            // the catch sends the raw string instead.
            if (data.length() > 0) {
                Gson gson = new Gson();
                @SuppressWarnings("unchecked")
                Map<String, Object> map = gson.fromJson(data, Map.class);
                int entries = map.size();
                String[] keys = new String[entries];
                String[] values = new String[entries];
                int i = 0;
                for (Map.Entry<String, Object> entry : map.entrySet()) {
                    // A JSON null value throws here on toString, which also lands in the
                    // raw-string fallback.
                    values[i] = entry.getValue().toString();
                    keys[i] = entry.getKey();
                    ++i;
                }
                BeaconAnalyticsCustomJson(id, keys, values, entries);
            }
        }
        catch (Exception e) {
            BeaconAnalyticsCustom(id, data);
        }
    }
}
