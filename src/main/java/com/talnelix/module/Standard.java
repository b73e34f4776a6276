/*
 * Holds a package name and a packages directory, and create passes both unchanged to the static
 * native loader. The object keeps no other state.
 */
package com.talnelix.module;

/**
 * Loads a named package from a packages directory.
 */
public class Standard extends Module {
    private final String mPackageName;
    private final String mPackagesDirectory;

    public Standard(String packageName, String packagesDirectory) {
        mPackageName = packageName;
        mPackagesDirectory = packagesDirectory;
    }

    @Override
    public void create() {
        nativeCreate(mPackageName, mPackagesDirectory);
    }

    private static native void nativeCreate(String packageName, String packagesDirectory);
}
