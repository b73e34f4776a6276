/*
 * Robolectric tests for ExploreActivity, with the native layer replaced by the Natives shadows,
 * whose recorded calls the tests read through Natives.calls and has. Each test starts with an
 * empty call log and a stored session of "s1". The tests check what reaches the native side: base
 * packages and the scanner module on start, the double back-press exit, session token storage and
 * activity results, analytics and host-message broadcasts, and the geolocation request. The main
 * looper is idled explicitly so that posted work and broadcasts run before the asserts.
 */
package com.cydevan.abex;

import static com.talnelix.Natives.has;
import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;

import com.talnelix.CountryCodeManager;
import com.talnelix.Natives;
import com.velvaro.VelvaroEmbed;

import java.io.File;
import java.time.Duration;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Natives.Beacon.class, Natives.App.class, Natives.Zap.class, Natives.Stats.class})
public class ExploreActivityTest {
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());

    @Before
    public void clear() {
        Natives.calls.clear();
        // Seeds the session that startAndPause expects to see forwarded as ("session", "s1").
        // commit writes it before the activity launches.
        prefs.edit().putString("exploreSession", "s1").commit();
    }

    /** Start: base packages, scanner module, stored session to the beacon, bar hidden; pause undoes. */
    @Test
    public void startAndPause() {
        ActivityController<ExploreActivity> c = Launch.explore();
        ExploreActivity a = c.get();
        for (String p : new String[] {"primitives", "ui", "js", "preload", "contentstorepreload"}) {
            assertTrue(p, new File(a.getFilesDir(), p).isFile());
        }
        // An empty link with method 0 matches a Zapcode module opening the scanner with
        // LaunchMethod.ExternalLink, whose ordinal is 0.
        assertTrue(has("zapcode", "", 0) && has("session", "s1") && has("resume", a));
        assertFalse(a.getSupportActionBar().isShowing());
        String id = prefs.getString("velvaroAnalyticsId", null);
        assertNotNull(id);

        c.pause();
        assertTrue(a.getSupportActionBar().isShowing());
        assertTrue(has("pause", a));
        // Submitted stats are a five-element call; only the first four elements are compared, and
        // the fifth is left unchecked.
        assertTrue(Natives.calls.stream().anyMatch(x -> x.size() == 5
                && x.subList(0, 4).equals(asList("stats", "MyChoice", "3.2", id))));
        VelvaroEmbed.clearAnalyticsID(a);
        assertFalse(prefs.contains("velvaroAnalyticsId"));
    }

    @Test
    public void backTwiceWithinThreeSecondsLeaves() {
        ExploreActivity a = Launch.explore().get();
        a.onBackPressed();
        assertEquals(a.getString(R.string.ExitOnceMore), ShadowToast.getTextOfLatestToast());
        // After three seconds the first press no longer counts, so the second press only shows the
        // toast again. The third press falls inside the new window and finishes the activity.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        a.onBackPressed();
        assertFalse(a.isFinishing());
        assertEquals(2, ShadowToast.shownToastCount());
        a.onBackPressed();
        assertTrue(a.isFinishing());
    }

    @Test
    public void beaconTokenIsStoredAndResultsReachRuntime() {
        ActivityController<ExploreActivity> c = Launch.explore();
        ExploreActivity a = c.get();
        Natives.token = "t2";
        // 100 ms of looper time lets the activity take the token that the shadow offers; the
        // shadow setting it back to null shows it was consumed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals("t2", prefs.getString("exploreSession", null));
        assertNull(Natives.token);

        Intent request = new Intent("pick");
        Intent data = new Intent();
        a.startActivityForResult(request, 9);
        shadowOf(a).receiveResult(request, Activity.RESULT_OK, data);
        assertTrue(has("result", a, 9, Activity.RESULT_OK, data));

        c.pause().stop().destroy();
        Natives.token = "t3";
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // After destroy nothing takes the token, so it stays set.
        assertEquals("t3", Natives.token);
    }

    @Test
    public void analyticsAndHostMessagesReachBeacon() {
        ActivityController<ExploreActivity> c = Launch.explore();
        ExploreActivity a = c.get();
        String pre = "com.talnelix.AndroidSceneGraph.ACTION_ANALYTICS_EXPERIENCE_";
        send(new Intent(pre + "START").putExtra("deepLinkId", "d"));
        send(new Intent(pre + "END").putExtra("deepLinkId", "d"));
        // Of the four payloads, the JSON object with plain values goes out as keys, string values
        // (the number as a double) and a count. The malformed text and the object holding null go
        // out raw. The empty string produces no call, which is why only the last five calls are
        // compared.
        for (String data : new String[] {"{\"k\":\"v\",\"n\":3}", "not json", "{\"k\":null}", ""}) {
            send(new Intent(pre + "CUSTOM_EVENT").putExtra("deepLinkId", "d").putExtra("eventName", data));
        }
        assertEquals(asList(asList("start", "d"), asList("end", "d"),
                asList("json", "d", asList("k", "n"), asList("v", "3.0"), 2),
                asList("raw", "d", "not json"), asList("raw", "d", "{\"k\":null}")),
                Natives.calls.subList(Natives.calls.size() - 5, Natives.calls.size()));

        Natives.calls.clear();
        // Only the "privacyweb" URL reaches the native side; a URL such as "other" produces no
        // call.
        Launch.scanner(a).launchUrl(7, "other");
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(Natives.calls.isEmpty());
        Launch.scanner(a).launchUrl(7, "privacyweb");
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(has("privacy"));

        Natives.calls.clear();
        c.pause().stop().destroy();
        // After destroy the host-message receiver no longer fires, so the same message no longer
        // reaches the native side.
        send(new Intent("com.talnelix.AndroidSceneGraph.HOST_MESSAGE").putExtra("message", "privacyweb"));
        assertFalse(has("privacy"));
    }

    @Test
    public void geoLocation() throws Exception {
        ExploreActivity a = Launch.explore().get();
        MockWebServer server = new MockWebServer();
        server.enqueue(new MockResponse().setBody("DE"));
        // The second request gets a 401 response, which the test expects to clear the stored
        // session to an empty string and end with an activate call.
        server.enqueue(new MockResponse().setResponseCode(401));
        server.start();
        String url = server.url("/geo").toString();

        new BeaconREST().getGeoLocation(a, url, "tok", "prod");
        RecordedRequest r = server.takeRequest();
        assertEquals("tok", r.getHeader("CYDEVAN-ACCESS-TOKEN"));
        assertEquals("prod", r.getHeader("CYDEVAN-APP-ENV"));
        // Launch.until waits for the response to be handled, because getGeoLocation returns before
        // that happens.
        Launch.until(() -> "DE".equals(CountryCodeManager.getInstance().getCode()));

        new BeaconREST().getGeoLocation(a, url, "old", "prod");
        Launch.until(() -> has("activate"));
        assertEquals("", prefs.getString("exploreSession", null));
        assertEquals(asList("session", ""), Natives.calls.get(Natives.calls.size() - 2));
        server.shutdown();
    }

    private static void send(Intent intent) {
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).sendBroadcast(intent);
        // LocalBroadcastManager delivers on the main looper, so idling the looper runs the
        // receivers before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
