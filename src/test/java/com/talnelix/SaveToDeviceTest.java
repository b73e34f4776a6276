/*
 * Follows the engine's save request from the scanner to a file on external storage. The scanner
 * starts SaveToDevice for launchUrl(5, url), and the test then starts that activity with the same
 * intent. The activity downloads from a local MockWebServer, asks the media provider to scan the
 * file, and ends with a dialog for each outcome. Results are awaited by polling with Launch.until
 * for the expected dialog message. The provider records the scanned path in a static field that is
 * checked after each download.
 */
package com.talnelix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.widget.ProgressBar;

import com.cydevan.abex.Launch;
import com.cydevan.abex.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okio.Buffer;

/** The engine's save request, launchUrl(5, url), through SaveToDevice and FileDownloader. */
@RunWith(RobolectricTestRunner.class)
public class SaveToDeviceTest {
    /**
     * Not final because the failure test shuts the server down and starts a new one on the same
     * port.
     */
    private MockWebServer server = new MockWebServer();
    private FragmentActivity explore;
    /**
     * Static because Robolectric creates the provider instance, so the test holds no reference to
     * it.
     */
    private static String scanned;

    /** The system's media provider, which MediaScannerConnection asks to scan a file. */
    public static class Media extends ContentProvider {
        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            scanned = arg;
            Bundle out = new Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, Uri.parse("content://media/external/file/1"));
            return out;
        }

        public boolean onCreate() { return true; }
        public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        public String getType(Uri u) { return null; }
        public Uri insert(Uri u, ContentValues v) { return null; }
        public int delete(Uri u, String s, String[] a) { return 0; }
        public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    @Before
    public void setUp() throws Exception {
        server.start();
        explore = Launch.explore().get();
        shadowOf(explore.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // "media" is the MediaStore authority, so scan requests reach this provider.
        Robolectric.setupContentProvider(Media.class, "media");
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    /**
     * Mode 5 makes the scanner start SaveToDevice. That intent is replayed through Launch.start,
     * which first resets the engine's process-wide state.
     */
    private SaveToDevice save(String url) {
        Launch.scanner(explore).launchUrl(5, url);
        shadowOf(Looper.getMainLooper()).idle();
        return Launch.start(SaveToDevice.class, shadowOf(explore).getNextStartedActivity()).get();
    }

    /**
     * The whole message is compared, so an earlier dialog with a different message does not end
     * the wait. The wait fails once Launch.until reaches its round limit.
     */
    private void expectDialog(int message) {
        String text = explore.getString(message);
        Launch.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && text.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()));
    }

    /**
     * The body is the given number of zero bytes, and the saved file's length must match it.
     */
    private MockResponse body(int size) {
        return new MockResponse().setBody(new Buffer().write(new byte[size]));
    }

    @Test
    public void downloadsWithTheUrlsExtensionScansAndReportsSuccess() {
        // The first of .jpg .jpeg .png .gif .m4v found in the URL wins, .mp4 when none is.
        String[][] cases = {{"/a.png?src=b.jpg", ".jpg", "10"}, {"/clip", ".mp4", "300000"}};
        // "/a.png?src=b.jpg" saves as ".jpg" because ".jpg" is tried before ".png", even though
        // ".png" appears earlier in the URL. "/clip" contains none of the extensions and falls
        // back to ".mp4".
        for (String[] c : cases) {
            server.enqueue(body(Integer.parseInt(c[2])));
            SaveToDevice activity = save(server.url(c[0]).toString());
            expectDialog(R.string.erPhotoInGallery);
            // Only files with the expected extension are listed; exactly one must exist, with the
            // asserted name prefix and the body's length.
            File[] saved = Environment.getExternalStorageDirectory().listFiles((d, n) -> n.endsWith(c[1]));
            assertEquals(1, saved.length);
            assertTrue(saved[0].getName().startsWith("Velvaro-Saved-"));
            assertEquals(Long.parseLong(c[2]), saved[0].length());
            assertEquals(saved[0].getAbsolutePath(), scanned);
            assertEquals(100, ((ProgressBar) activity.findViewById(R.id.erSaveProgress)).getProgress());
            // Clears the dialog list so the next case waits for its own success dialog.
            ShadowAlertDialog.reset();
        }
    }

    @Test
    public void invalidUrlNetworkErrorFileErrorAndRefusedPermissionEachGetTheirDialog() throws Exception {
        save("not a url");
        expectDialog(R.string.erValueNotURL);

        // The port is kept so the replacement server answers the same URL when the download is
        // retried.
        int port = server.getPort();
        server.shutdown();
        save("http://localhost:" + port + "/x.gif");
        expectDialog(R.string.erPleaseCheckWifi);
        server = new MockWebServer();
        server.enqueue(body(5));
        server.start(port);
        // The network dialog's positive button retries the download. A request count of one shows
        // that only the retry reached the new server.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        expectDialog(R.string.erPhotoInGallery);
        assertEquals(1, server.getRequestCount());

        // The target's folder is a file, so the download cannot be written.
        File blocker = File.createTempFile("blocker", null);
        // The external storage folder now points at a temporary file, so the write fails and the
        // free-space dialog appears.
        ShadowEnvironment.setExternalStorageDirectory(blocker.toPath());
        server.enqueue(body(5));
        save(server.url("/x.gif").toString());
        expectDialog(R.string.erFreeSpaceRequest);

        // With write permission denied, the activity asks for it, and the test answers denied
        // directly with request code 1.
        shadowOf(explore.getApplication()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        SaveToDevice activity = save(server.url("/x.gif").toString());
        String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        activity.onRequestPermissionsResult(1, asked, new int[]{PackageManager.PERMISSION_DENIED});
        expectDialog(R.string.erDevicePermissionsFail);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, asked[0]);
    }
}
