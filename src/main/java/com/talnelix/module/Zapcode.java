package com.talnelix.module;

/**
 * Opens a deep link; an empty link starts the scanner.
 */
public class Zapcode extends Module {
    private final String mDeepLink;
    private final LaunchMethod mLaunchMethod;

    public Zapcode(String deepLink, LaunchMethod launchMethod) {
        mDeepLink = deepLink;
        mLaunchMethod = launchMethod;
    }

    @Override
    public void create() {
        nativeCreate(mDeepLink, mLaunchMethod.toInt());
    }

    private static native void nativeCreate(String deepLink, int launchMethod);
}
