package com.cydevan.rcs;

import android.app.Activity;
import android.content.Intent;

/**
 * Static bridge to the native runtime: keeps the host activity and forwards its lifecycle and
 * activity results, with that activity, to the runtime.
 */
public class Application {

    private static Activity mActivity;

    public static void setActivity(Activity activity) {
        mActivity = activity;
    }

    public static void onResume() {
        nativeOnResume(mActivity);
    }

    public static void onPause() {
        nativeOnPause(mActivity);
    }

    public static void onActivityResult(int requestCode, int resultCode, Intent data) {
        nativeOnActivityResult(mActivity, requestCode, resultCode, data);
    }

    private static native void nativeOnResume(Activity activity);
    private static native void nativeOnPause(Activity activity);
    private static native void nativeOnActivityResult(Activity activity, int requestCode, int resultCode, Intent data);
}
