/*
 * Replaces the native methods of engine and beacon classes with Robolectric shadows. Each shadow
 * records its call, as a list of name and arguments, in one shared list that tests query through
 * has. A test picks the shadows it needs with @Config. Nothing here clears the list, so each test
 * clears it itself. The regex natives answer with Base64 text, and the beacon's token comes from a
 * field that tests can set.
 */
package com.talnelix;

import android.app.Activity;
import android.content.Intent;

import com.cydevan.abex.ExploreActivity;
import com.cydevan.rcs.Application;
import com.talnelix.AndroidSceneGraph.SceneGraph;
import com.talnelix.module.Standard;
import com.talnelix.module.Zapcode;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Stand-in for the engine and beacon natives (shadows): records each call as name and arguments. */
public final class Natives {
    /**
     * A copy-on-write list lets calls logged on other threads be appended while a test thread
     * reads or streams the list.
     */
    public static final List<List<Object>> calls = new CopyOnWriteArrayList<>();
    /** The token the beacon reports on its next tick, null for none. */
    public static String token;

    static void log(Object... call) {
        calls.add(Arrays.asList(call));
    }

    public static boolean has(Object... call) {
        return calls.contains(Arrays.asList(call));
    }

    @Implements(ExploreActivity.class)
    public static class Beacon extends ShadowActivity {
        @Implementation protected static void BeaconSetSessionId(String id) { log("session", id); }
        @Implementation protected static void BeaconActivate() { log("activate"); }
        @Implementation protected static void BeaconPrivacy() { log("privacy"); }
        /**
         * A token counts as received while the field is non-null. Resetting the flag nulls the
         * field, so later ticks see no token until a test sets one again.
         */
        @Implementation protected static boolean BeaconTokenReceived() { return token != null; }
        @Implementation protected static String BeaconSessionToken() { return token; }
        @Implementation protected static void BeaconResetTokenFlag() { token = null; }
        @Implementation protected static void BeaconAnalyticsStart(String id) { log("start", id); }
        @Implementation protected static void BeaconAnalyticsEnd(String id) { log("end", id); }
        @Implementation protected static void BeaconAnalyticsCustom(String id, String data) { log("raw", id, data); }
        /**
         * The key and value arrays are recorded as lists so that List.equals in has compares their
         * contents.
         */
        @Implementation protected static void BeaconAnalyticsCustomJson(String id, String[] k, String[] v, int n) {
            log("json", id, Arrays.asList(k), Arrays.asList(v), n);
        }
    }

    @Implements(Application.class)
    public static class App {
        @Implementation protected static void nativeOnResume(Activity a) { log("resume", a); }
        @Implementation protected static void nativeOnPause(Activity a) { log("pause", a); }
        @Implementation protected static void nativeOnActivityResult(Activity a, int code, int result, Intent data) {
            log("result", a, code, result, data);
        }
    }

    @Implements(Zapcode.class)
    public static class Zap {
        @Implementation protected static void nativeCreate(String link, int method) { log("zapcode", link, method); }
    }

    @Implements(Standard.class)
    public static class Std {
        @Implementation protected static void nativeCreate(String name, String dir) { log("standard", name, dir); }
    }

    @Implements(SceneGraph.class)
    public static class Scene {
        @Implementation protected static void nativePerformEditText(String text, boolean cancel) { log("edit", text, cancel); }
        /**
         * Both regexes are returned Base64-encoded. The part-word one matches "bad" anywhere
         * inside a word, while the whole-word one matches "word" only between word boundaries.
         */
        @Implementation protected static String nativeGetPartWordRegex() { return b64("bad"); }
        @Implementation protected static String nativeGetWordRegex() { return b64("\\bword\\b"); }
        @Implementation protected static void nativeClearResources() { log("clear"); }
        @Implementation protected static void nativeRescan() { log("rescan"); }
    }

    @Implements(SharingManager.class)
    public static class Share {
        @Implementation protected static void nativeOnActivityFinish() { log("shareClosed"); }
    }

    @Implements(StatsManager.class)
    public static class Stats {
        @Implementation protected static void nativeSubmitStats(String app, String version, String id, int n) {
            log("stats", app, version, id, n);
        }
    }

    /**
     * Flag 0 is Base64.DEFAULT, and getBytes uses the platform's default charset.
     */
    static String b64(String s) {
        return android.util.Base64.encodeToString(s.getBytes(), 0);
    }
}
