/*
 * Checks the permission screen and the code that opens it. CameraPermissionHelper starts
 * PermissionsActivity with the permission and a title. The screen asks Android, shows a denial
 * view with Retry and Cancel, and finishes with a result saying whether the permission was
 * granted. Robolectric turns each permission request into an intent started for result, so answer
 * replays the system's reply. The shadow application's grant list decides what later checks see.
 * The audio case goes through the scanner fragment, which must start the screen only once.
 */
package com.talnelix;

import static android.Manifest.permission.CAMERA;
import static android.Manifest.permission.RECORD_AUDIO;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;

import com.cydevan.abex.Launch;
import com.talnelix.AndroidSceneGraph.SceneGraph;
import com.talnelix.AndroidSceneGraph.SceneGraphActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class PermissionsTest {
    private final android.app.Application app = RuntimeEnvironment.getApplication();

    private PermissionsActivity screen;

    private View view(String name) {
        return screen.findViewById(screen.getResources().getIdentifier(name, "id", screen.getPackageName()));
    }

    /**
     * Takes the request Robolectric queued as a start for result and returns it with the
     * platform's permission-name and permission-result extras. Activity hands those to
     * onRequestPermissionsResult; only CAMERA is answered.
     */
    private void answer(int result) {
        Intent request = shadowOf(screen).getNextStartedActivityForResult().intent;
        shadowOf(screen).receiveResult(request, Activity.RESULT_OK, new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", new String[] {CAMERA})
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[] {result}));
    }

    /**
     * Because the default is true, assertFalse holds only when the screen set the extra to false.
     * A missing result intent throws instead.
     */
    private boolean granted() {
        return shadowOf(screen).getResultIntent().getBooleanExtra(PermissionsActivity.EXTRA_PERMISSION_GRANTED, true);
    }

    /** The camera request opens the screen; denied shows the denial view, Retry asks again, granted returns true. */
    @Test
    public void cameraGrantDenyRetry() {
        Activity host = Robolectric.setupActivity(Activity.class);
        // The permission is not yet granted, so the helper returns false and starts the screen
        // with the permission and the camera title string.
        assertFalse(CameraPermissionHelper.requestPermission(app, host));
        Intent intent = shadowOf(host).getNextStartedActivity();
        assertEquals(CAMERA, intent.getStringExtra("permission"));
        assertEquals(app.getString(com.cydevan.abex.R.string.erCameraPermissionRequired), intent.getStringExtra("title"));

        screen = Robolectric.buildActivity(PermissionsActivity.class, intent).setup().get();
        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        assertArrayEquals(new String[] {CAMERA}, request.requestedPermissions);
        answer(PackageManager.PERMISSION_DENIED);
        assertEquals(View.VISIBLE, view("erPermissionDenied").getVisibility());
        assertEquals(View.GONE, view("erPermissionTrying").getVisibility());
        // Retry issues a fresh request, makes the denial view invisible and shows the trying view
        // again.
        view("erPermissionRetryButton").performClick();
        assertNotSame(request, shadowOf(screen).getLastRequestedPermission());
        assertEquals(View.VISIBLE, view("erPermissionTrying").getVisibility());
        assertEquals(View.INVISIBLE, view("erPermissionDenied").getVisibility());

        // Granting in the shadow first lets the helper's later check see the permission, so it
        // returns true.
        shadowOf(app).grantPermissions(CAMERA);
        answer(PackageManager.PERMISSION_GRANTED);
        assertTrue(screen.isFinishing() && granted());
        assertTrue(CameraPermissionHelper.requestPermission(app, host));
    }

    /** Cancel returns false; without the permission extra the screen closes at once, asking nothing. */
    @Test
    public void cancelAndMissingPermission() {
        Intent intent = new Intent(app, PermissionsActivity.class).putExtra("permission", CAMERA);
        screen = Robolectric.buildActivity(PermissionsActivity.class, intent).setup().get();
        // Denying first brings up the denial view, whose Cancel button finishes the screen with
        // granted set to false.
        answer(PackageManager.PERMISSION_DENIED);
        view("erPermissionCancelButton").performClick();
        assertTrue(screen.isFinishing());
        assertFalse(granted());

        // Without a permission extra the screen finishes during setup, reports not granted and
        // requests nothing.
        screen = Robolectric.buildActivity(PermissionsActivity.class, new Intent(app, PermissionsActivity.class)).setup().get();
        assertTrue(screen.isFinishing());
        assertFalse(granted());
        assertNull(shadowOf(screen).getLastRequestedPermission());
    }

    /** Audio is asked once; the request completes when the screen returns, or at once when granted. */
    @Test
    public void audioAskedOnce() {
        SceneGraphActivity host = Launch.start(SceneGraphActivity.class, null).get();
        SceneGraph scene = Launch.scanner(host);
        // The second call is ignored while the first is pending, so only one RECORD_AUDIO screen
        // is started for result.
        scene.requestAudioPermission();
        scene.requestAudioPermission();
        Intent intent = shadowOf(host).getNextStartedActivityForResult().intent;
        assertEquals(RECORD_AUDIO, intent.getStringExtra("permission"));
        assertNull(shadowOf(host).getNextStartedActivityForResult());
        assertFalse(scene.audoPermissionRequestComplete());
        // Any return from the screen completes the request, even one with no permission extras.
        shadowOf(host).receiveResult(intent, Activity.RESULT_OK, new Intent());
        assertTrue(scene.audoPermissionRequestComplete());

        // When audio is granted beforehand, a fresh scanner completes the request at once.
        shadowOf(app).grantPermissions(RECORD_AUDIO);
        scene = Launch.scanner(Launch.start(SceneGraphActivity.class, null).get());
        scene.requestAudioPermission();
        assertTrue(scene.audoPermissionRequestComplete());
    }
}
