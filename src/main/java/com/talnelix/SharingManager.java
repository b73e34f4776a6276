package com.talnelix;

import android.support.v4.app.Fragment;

/**
 * Holds the fragment and request code with which the engine opens its share screen; the
 * fragment passes that code's result to onActivityFinish.
 */
public class SharingManager {
    private final Fragment mFragment;
    private final int mRequestCode;

    public SharingManager(Fragment fragment, int requestCode) {
        mFragment = fragment;
        mRequestCode = requestCode;
    }

    /**
     * Tells the engine the share screen has closed.
     */
    public void onActivityFinish() {
        nativeOnActivityFinish();
    }

    private static native void nativeOnActivityFinish();
}
