/*
 * Checks the camera permission and, when it is missing, opens PermissionsActivity with a title and
 * description looked up by resource name at runtime. requestPermission returns true only if the
 * permission is already granted; false means the request screen was started, and its outcome is
 * not reported back here.
 */
package com.talnelix;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.support.v4.content.ContextCompat;

public class CameraPermissionHelper {

    public static boolean hasPermission(Context context) {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA)
                == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean requestPermission(Context context, Activity activity) {
        if (hasPermission(context)) {
            return true;
        }

        String appPackage = context.getPackageName();
        Resources r = context.getResources();

        // getIdentifier returns 0 for an unknown name, and getString(0) then throws
        // Resources.NotFoundException.
        int titleId = r.getIdentifier("erCameraPermissionRequired", "string", appPackage);
        int descriptionStringRes = r.getIdentifier("erCameraPermissionDetail", "string", appPackage);

        Intent intent = new Intent(activity, PermissionsActivity.class);
        intent.putExtra("title", r.getString(titleId));
        intent.putExtra("description", r.getString(descriptionStringRes));
        intent.putExtra("permission", Manifest.permission.CAMERA);
        activity.startActivity(intent);

        return false;
    }

}
