/*
 * Copies one asset out of the APK into the scene graph's UI packages directory in 8 KB blocks. An
 * existing file of the same name is overwritten. Try-with-resources closes both streams even when
 * a read or write throws.
 */
package com.talnelix;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class PackageManager {

    /**
     * Copies the asset into the packages directory under name; a missing asset throws
     * IOException.
     */
    public static void installPackage(Context context, String asset, String name) throws IOException {
        try (InputStream in = context.getAssets().open(asset);
             OutputStream out = new FileOutputStream(new File(SceneGraph.getUIPackagesDirectory(), name))) {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) > 0) {
                out.write(buffer, 0, read);
            }
        }
    }
}
