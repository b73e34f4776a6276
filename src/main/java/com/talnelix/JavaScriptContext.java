package com.talnelix;

import android.app.Activity;

/**
 * Holds the activity for the engine's scripts, which reach it from native code.
 */
public class JavaScriptContext {
    private final Activity mActivity;

    public JavaScriptContext(Activity activity) {
        mActivity = activity;
    }
}
