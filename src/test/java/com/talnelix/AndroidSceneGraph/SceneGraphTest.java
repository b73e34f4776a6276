/*
 * Drives the scanner fragment inside SceneGraphActivity through its host-facing methods and checks
 * what reaches Android and the engine. Each test starts a fresh activity through Launch.start.
 * Native calls go to the shadows in Natives, so engine effects are checked as recorded calls with
 * Natives.has. Android effects are read from started intents, dialogs, local broadcasts and view
 * flags. Much of the fragment's work is posted to the main looper, so the tests idle it, or poll
 * with Launch.until, before asserting.
 */
package com.talnelix.AndroidSceneGraph;

import static com.talnelix.Natives.has;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Looper;
import android.provider.CalendarContract.Events;
import android.provider.ContactsContract;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.cydevan.abex.Launch;
import com.talnelix.Natives;
import com.talnelix.history.HistoryManager;
import com.velvaro.VelvaroEmbed;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;

/**
 * Only these four shadows are installed, so the beacon, application and stats natives in Natives
 * keep their own implementations here.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Natives.Zap.class, Natives.Std.class, Natives.Scene.class, Natives.Share.class})
public class SceneGraphTest {
    private final Context app = RuntimeEnvironment.getApplication();
    // These are the flags the fragment's view carries while full screen is on; 0 means full screen
    // is off.
    private static final int FULL = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN
            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;

    private SceneGraphActivity activity;
    private SceneGraph scene;

    @Before
    public void start() {
        // Natives.calls is static and survives from test to test, so it is emptied before each
        // start.
        Natives.calls.clear();
        start(new Intent(app, VelvaroEmbed.getZapcodeClassForIntent()).putExtra("launchdeeplink", "z://1"));
    }

    private void start(Intent intent) {
        activity = Launch.start(SceneGraphActivity.class, intent).get();
        scene = Launch.scanner(activity);
    }

    // Idles first so that a launch the scene posted to the main thread has happened before the
    // next started intent is taken from the shadow's queue.
    private Intent next() {
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void intentExtrasReachFragmentAndModule() {
        assertTrue(has("zapcode", "z://1", 0));
        assertEquals(FULL, scene.getView().getSystemUiVisibility());
        View splash = activity.findViewById(activity.getResources().getIdentifier("erSplashContainer", "id", activity.getPackageName()));
        // After onUILoaded the splash stays visible until 200 ms of looper time have passed, and
        // is gone after that.
        scene.onUILoaded();
        assertEquals(View.VISIBLE, splash.getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(View.GONE, splash.getVisibility());

        // With packagename and no zapcode link, the standard module starts with the name and
        // directory. The lower-case extras arrive as camel-case fragment arguments.
        start(new Intent().putExtra("packagename", "pk").putExtra("packagesdirectory", "/d")
                .putExtra("showhistorybutton", false).putExtra("showfavoritebutton", false)
                .putExtra("showrescanbutton", false).putExtra("showfullscreen", false)
                .putExtra("barcolor", 5).putExtra("hostappdata", "h"));
        assertTrue(has("standard", "pk", "/d"));
        Bundle args = scene.getArguments();
        for (String key : new String[] {"historyButton", "favoriteButton", "rescanButton", "showFullScreen"}) {
            // The default of true makes a missing key fail, so each flag must be present and set
            // to false.
            assertFalse(key, args.getBoolean(key, true));
        }
        assertEquals(5, args.getInt("barColor"));
        assertEquals("h", args.getString("hostAppData"));
        assertEquals(0, scene.getView().getSystemUiVisibility());
        // The last argument switches full screen on or off. The change lands on the main thread,
        // which is why the looper is idled before each check.
        scene.updateToolbar(false, false, false, false, false, false, false, 0, 0, 0, true);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(FULL, scene.getView().getSystemUiVisibility());
        scene.updateToolbar(false, false, false, false, false, false, false, 0, 0, 0, false);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, scene.getView().getSystemUiVisibility());
    }

    @Test
    public void launchUrlAndPackageEvents() {
        // Mode 1 opens a custom tab: a VIEW intent carrying the session extra and the toolbar
        // colour. Mode 4 sends a plain VIEW intent with no extras at all.
        scene.launchUrl(1, "http://a");
        Intent i = next();
        assertEquals(Intent.ACTION_VIEW, i.getAction());
        assertEquals("http://a", i.getDataString());
        assertTrue(i.hasExtra("android.support.customtabs.extra.SESSION"));
        assertEquals(Color.rgb(0xB5, 0x19, 0x02), i.getIntExtra("android.support.customtabs.extra.TOOLBAR_COLOR", 0));
        scene.launchUrl(4, "http://b");
        i = next();
        assertEquals("http://b", i.getDataString());
        assertNull(i.getExtras());

        List<Intent> got = new ArrayList<>();
        IntentFilter filter = new IntentFilter(SceneGraph.ACTION_PACKAGE_LOADED);
        filter.addAction(SceneGraph.ACTION_NO_PACKAGE);
        // Launch.resetProcess clears the LocalBroadcastManager singleton, so this receiver sees
        // only this test's broadcasts.
        LocalBroadcastManager.getInstance(activity).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                got.add(intent);
            }
        }, filter);
        scene.onPackageLoaded("z://2", "md2");
        scene.onNoPackage();
        // Each round of Launch.until idles the main looper, which delivers both local broadcasts.
        // The loop also waits until the history entry keyed by the metadata URL exists.
        Launch.until(() -> HistoryManager.get(app).getEntry("md2", HistoryManager.HistoryType.HISTORY) != null);
        assertEquals(2, got.size());
        assertEquals("z://2", got.get(0).getStringExtra("deepLink"));
        assertEquals("md2", got.get(0).getStringExtra("metadataUrl"));
        assertEquals(SceneGraph.ACTION_NO_PACKAGE, got.get(1).getAction());

        // Mode 3 finishes the activity only for a value starting with "close:", and in that case
        // also clears the engine's resources.
        scene.launchUrl(3, "nope");
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(activity.isFinishing());
        scene.launchUrl(3, "close:x");
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing() && has("clear"));
    }

    @Test
    public void calendarAndContact() {
        // Times go in as seconds and come out as milliseconds, so 1700 becomes 1700000. An empty
        // recurrence rule leaves RRULE out of the intent.
        scene.addToCalendar(1700, 1800, true, "T", "D", "L", "");
        Intent i = next();
        assertEquals(Intent.ACTION_INSERT, i.getAction());
        assertEquals(Events.CONTENT_URI, i.getData());
        assertEquals(1700000L, i.getLongExtra("beginTime", 0));
        assertEquals(1800000L, i.getLongExtra("endTime", 0));
        assertTrue(i.getBooleanExtra(Events.ALL_DAY, false));
        assertFalse(i.hasExtra(Events.RRULE));
        scene.addToCalendar(1, 2, false, "T", "D", "L", "FREQ=DAILY");
        assertEquals("FREQ=DAILY", next().getStringExtra(Events.RRULE));
        // With checkActivities on, Robolectric throws for an intent that no activity resolves.
        // This third calendar request therefore ends in an alert dialog instead of a launch.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        scene.addToCalendar(1, 2, false, "T", "D", "L", "");
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());

        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(false);
        // First and last name are joined with a space. The data extra holds five rows in this
        // order: organization, a phone labelled "Main", a phone numbered "2", the website, and a
        // postal address whose empty parts are dropped, giving "s, c, z".
        scene.addContact("A", "B", "e@x", "1", "", "", "", "2", "", "", "Co", "w", "s", "", "c", "", "z", "");
        i = next();
        assertEquals("A B", i.getStringExtra(ContactsContract.Intents.Insert.NAME));
        assertEquals("e@x", i.getStringExtra(ContactsContract.Intents.Insert.EMAIL));
        ArrayList<ContentValues> rows = i.getParcelableArrayListExtra(ContactsContract.Intents.Insert.DATA);
        assertEquals(5, rows.size());
        assertEquals("Co", rows.get(0).getAsString(ContactsContract.CommonDataKinds.Organization.COMPANY));
        assertEquals("Main", rows.get(1).getAsString(ContactsContract.CommonDataKinds.Phone.LABEL));
        assertEquals("2", rows.get(2).getAsString(ContactsContract.CommonDataKinds.Phone.NUMBER));
        assertEquals("w", rows.get(3).getAsString(ContactsContract.CommonDataKinds.Website.URL));
        assertEquals("s, c, z", rows.get(4).getAsString(ContactsContract.CommonDataKinds.StructuredPostal.FORMATTED_ADDRESS));
    }

    @Test
    public void editTextOkFilterAndCancel() {
        // A max of 4 cuts "abcdef" to "abcd" on OK, and the text is reported as not cancelled.
        // Launch.until polls the recorded calls while idling the main looper.
        edit(4, false).setText("abcdef");
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Launch.until(() -> has("edit", "abcd", false));

        // With filtering on, the shadowed regexes mask "bad" inside any word and "word" only as a
        // whole word, each with "*#%!". That is why "swords" stays unchanged.
        edit(-1, true).setText("xbadx word swords");
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Launch.until(() -> has("edit", "x*#%!x *#%! swords", false));

        // The negative button and cancelling the dialog each report an empty text as cancelled,
        // which is why two such calls are counted.
        edit(-1, false);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        edit(-1, false);
        ShadowAlertDialog.getLatestAlertDialog().cancel();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, Natives.calls.stream().filter(c -> c.equals(List.of("edit", "", true))).count());
    }

    // Opens the edit dialog, idles so it shows, and returns the dialog's content view as the
    // EditText.
    private EditText edit(int max, boolean filter) {
        scene.editText("T", "M", "abcdef", max, filter);
        shadowOf(Looper.getMainLooper()).idle();
        return (EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
    }

    @Test
    public void deviceChecksKeyboardRescanSharingAndVersion() {
        InputMethodManager imm = (InputMethodManager) app.getSystemService(Context.INPUT_METHOD_SERVICE);
        scene.showKeyboard();
        assertTrue(shadowOf(imm).isSoftInputVisible());
        scene.hideKeyboard();
        assertFalse(shadowOf(imm).isSoftInputVisible());

        // hasMultiTouch follows the package manager's distinct multi-touch feature flag.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TOUCHSCREEN_MULTITOUCH_DISTINCT, true);
        assertTrue(scene.hasMultiTouch());
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TOUCHSCREEN_MULTITOUCH_DISTINCT, false);
        assertFalse(scene.hasMultiTouch());
        // Compatibility requires a camera. With the device model set below, both checks fail even
        // when a camera is present.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, false);
        assertFalse(VelvaroEmbed.isCompatible(app));
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        assertTrue(VelvaroEmbed.isCompatible(app) && VelvaroEmbed.isCompatibleHighEnd(app));
        ShadowBuild.setModel("HTC Hero");
        assertFalse(VelvaroEmbed.isCompatible(app) || VelvaroEmbed.isCompatibleHighEnd(app));

        scene.rescan();
        Intent share = new Intent("share");
        // The result of this request reaches the sharing native and is recorded as "shareClosed";
        // the earlier rescan is recorded directly.
        scene.startActivityForResult(share, 3);
        shadowOf(activity).receiveResult(share, Activity.RESULT_OK, new Intent());
        assertTrue(has("rescan") && has("shareClosed"));

        // For the test application, the version code and name read back as "1" and "1.0".
        assertEquals("1", com.talnelix.SceneGraph.getPackageVersion());
        assertEquals("1.0", com.talnelix.SceneGraph.getPackageVersionName());
    }
}
