/*
 * Holds process-wide state for a native scene-graph library and is used only through static
 * methods. initialize must come first: it stores the context, loads the native libraries, installs
 * the bundled packages on a background task and then runs the callback. prepare then passes paths,
 * locale and package name to native code once, and forwards host app data on every call. Later
 * initialize calls skip setup and run the callback at once, even while the first install is still
 * running, because the flag is set before the task starts.
 */
package com.talnelix;

import android.content.Context;
import android.os.AsyncTask;
import android.os.SystemClock;

import java.io.IOException;
import java.util.Locale;

public class SceneGraph {
    private static Context mContext;
    private static boolean mHasInitialized;
    private static boolean mHasPrepared;
    private static String mUserAgent;

    // static functions

    public static String getUIPackagesDirectory() {
        // Depends on mContext from initialize; if called before it, it throws
        // NullPointerException.
        return mContext.getFilesDir().getAbsolutePath();
    }

    public static Context getAppContext() {
        return mContext;
    }

    public static boolean hasInitialized() {
        return SceneGraph.mHasInitialized;
    }

    public static void initialize(Context context, String licenseFile, final Runnable onComplete) {
        if (!SceneGraph.mHasInitialized) {
            SceneGraph.mHasInitialized = true;
            SceneGraph.mContext = context;
            SceneGraph.loadLibraries();
            // Package installation runs off the main thread; onComplete runs from onPostExecute,
            // so it executes on the UI thread after all five installs have been attempted.
            new AsyncTask() {
                @Override
                protected Object doInBackground(Object[] params) {
                    installBasePackages();
                    return null;
                }

                @Override
                protected void onPostExecute(Object param) {
                    super.onPostExecute(param);
                    onComplete.run();
                }
            }.execute();
        } else {
            onComplete.run();
        }
    }

    public static boolean useCamera2() {
        return android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M;
    }

    public static void prepare(Context context, String pipelineJSON, String appData) {
        if (!mHasPrepared) {
            mHasPrepared = true;
            // The app's files directory serves as the packages, data and cache directory alike.
            String packagesDirectory = SceneGraph.getUIPackagesDirectory();
            SceneGraph.initWithoutContext(packagesDirectory, packagesDirectory, packagesDirectory,
                    context.getResources().getConfiguration().locale.toString().toLowerCase(Locale.US),
                    context.getResources().getConfiguration().locale.getLanguage().toLowerCase(Locale.US),
                    context.getPackageName(), context, SceneGraph.useCamera2());
        }
        // This sits outside the once-only block, so each prepare call replaces the host app data
        // even after native init has run.
        SceneGraph.setHostAppData(appData);
    }

    public static String getPackageVersion() {
        try {
            // This is Android's PackageManager, named in full because the unqualified name in this
            // file refers to com.talnelix.PackageManager, used by installBasePackages.
            android.content.pm.PackageInfo pkg = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), android.content.pm.PackageManager.GET_META_DATA);
            return Integer.toString(pkg.versionCode);
        } catch (android.content.pm.PackageManager.NameNotFoundException e) {
            // Returns "" rather than null when the app's own package is not found.
            return "";
        }
    }

    public static String getPackageVersionName() {
        try {
            android.content.pm.PackageInfo pkg = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), android.content.pm.PackageManager.GET_META_DATA);
            return pkg.versionName;
        } catch (android.content.pm.PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    private static void installBasePackages() {
        // Each package is installed in its own try, so one failure does not stop the rest; the
        // first three failures print a stack trace, and the last two are dropped silently.
        try {
            PackageManager.installPackage(mContext, "primitives.mp3", "primitives");
        } catch (IOException exc) {
            exc.printStackTrace();
        }

        try {
            PackageManager.installPackage(mContext, "ui.mp3", "ui");
        } catch (IOException exc) {
            exc.printStackTrace();
        }

        try {
            PackageManager.installPackage(mContext, "js.mp3", "js");
        } catch (IOException exc) {
            exc.printStackTrace();
        }

        try {
            PackageManager.installPackage(mContext, "preload.mp3", "preload");
        } catch (IOException exc) {
        }

        try {
            PackageManager.installPackage(mContext, "contentstorepreload.mp3", "contentstorepreload");
        } catch (IOException exc) {
        }
    }

    private static void loadLibraries() {
        // The shared C++ runtime is loaded first, then the other two libraries.
        System.loadLibrary("c++_shared");
        System.loadLibrary("arcore_sdk_c");
        System.loadLibrary("scenegraph");
    }

    public static int getSceneGraphApiVersion() {
        return nativeGetSceneGraphApiVersion();
    }

    public static String getSceneGraphApiCommit() {
        return nativeGetSceneGraphApiCommit();
    }

    public static long generateUid() {
        // The uptime in milliseconds is shifted left 32 bits and the wall-clock milliseconds are
        // added: an uptime of 3 ms gives 3 << 32 = 12884901888, plus the current time in ms.
        return (SystemClock.elapsedRealtime() << 32) + System.currentTimeMillis();
    }

    // native functions
    private static native void initWithoutContext(String packagesDirectory, String dataDirectory, String cacheDirectory, String locale, String language, String packageName, Context context, boolean useCamera2);

    private static native void setHostAppData(String data);

    private static native String nativeGetSceneGraphApiCommit();

    private static native int nativeGetSceneGraphApiVersion();

    private static native boolean nativeSupportsNEON();
}
