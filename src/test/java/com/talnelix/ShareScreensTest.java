/*
 * Drives the scanner's snapshot and GIF saves from the explore activity, then runs the share
 * screen each one starts. The snapshot helper saves a buffer with one red quarter and returns the
 * started request, so tests can check both the JPEG written under the files dir and the screen
 * opened on it. showsSavesAndShares serves both tests: it checks the preview, the copy into public
 * Pictures, and a send intent whose stream reads back the same bytes.
 */
package com.talnelix;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.FileProvider;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.cydevan.abex.Launch;
import com.cydevan.abex.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaScannerConnection;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Base64;
import java.util.Map;

import javax.imageio.ImageIO;

/** The engine's snapshot and GIF requests and their share screens. */
@RunWith(RobolectricTestRunner.class)
public class ShareScreensTest {
    private FragmentActivity explore;

    @Before
    public void setUp() throws Exception {
        explore = Launch.explore().get();
        // FileProvider keeps its roots for the process, but each test has its own files dir.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        // The field is private and static, so it is opened by reflection and read with a null
        // target; clearing it makes stream URIs resolve against this test's files dir.
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
    }

    /** saveSnapshot of a 32 by 16 RGBX buffer, red in its top-left 16 by 8 quarter, blue elsewhere. */
    private ShadowActivity.IntentForResult snapshot(int orientation) {
        byte[] data = new byte[32 * 16 * 4];
        for (int p = 0; p < 32 * 16; p++) {
            // Byte 0 of each 4-byte pixel is red and byte 2 blue, with x = p % 32 and y = p / 32:
            // p = 33 is (1, 1) and sets byte 132, red, while p = 16 is (16, 0) and sets byte 66,
            // blue; the fourth byte stays 0.
            data[p * 4 + (p % 32 < 16 && p / 32 < 8 ? 0 : 2)] = (byte) 255;
        }
        Launch.scanner(explore).saveSnapshot(data, 32, 16, orientation, "Subject", "Message", true, false, null);
        ShadowActivity.IntentForResult started = shadowOf(explore).getNextStartedActivityForResult();
        assertEquals(SnapshotShareActivity.class.getName(), started.intent.getComponent().getClassName());
        return started;
    }

    @Test
    public void snapshotIsTurnedByOrientation() throws Exception {
        // orientation, then the quarter where red lands: 0 turns left, 2 right, 3 half way, others not.
        int[][] cases = {{0, 0, 1}, {2, 1, 0}, {3, 1, 1}, {1, 0, 0}};
        for (int[] c : cases) {
            String name = snapshot(c[0]).intent.getStringExtra("snapshotfilename");
            assertEquals(new File(explore.getFilesDir(), "er_snapshots"), new File(name).getParentFile());
            BufferedImage jpeg = ImageIO.read(new File(name));
            // A quarter turn swaps the sides of the 32 by 16 image, and 512 is its pixel count, so
            // orientation 0 expects 16x32 and orientation 3 keeps 32x16.
            int w = c[0] == 0 || c[0] == 2 ? 16 : 32;
            int h = 512 / w;
            assertEquals(w + "x" + h, jpeg.getWidth() + "x" + jpeg.getHeight());
            for (int q = 0; q < 4; q++) {
                // The centre of each quarter: top-left, top-right, bottom-left, bottom-right.
                int pixel = jpeg.getRGB((q % 2 * 2 + 1) * w / 4, (q / 2 * 2 + 1) * h / 4);
                // JPEG is lossy, so red is judged by thresholds rather than exact values; column
                // plus twice row gives the expected quarter, e.g. orientation 2 expects quarter 1,
                // top-right.
                assertEquals(q == c[1] + 2 * c[2], Color.red(pixel) > 128 && Color.blue(pixel) < 128);
            }
        }
    }

    @Test
    public void snapshotScreenSavesSharesReportsBackAndExitDeletes() throws Exception {
        ShadowActivity.IntentForResult started = snapshot(1);
        File file = new File(started.intent.getStringExtra("snapshotfilename"));
        SnapshotShareActivity share = Launch.start(SnapshotShareActivity.class, started.intent).get();
        showsSavesAndShares(share, file, "image/jpeg");
        Intent result = shadowOf(share).getResultIntent();
        assertTrue(result.getBooleanExtra("didsave", false) && result.getBooleanExtra("didshare", false));
        // Hands the share screen's result back to the explore activity as a return from that
        // screen would; nothing more is checked of it.
        shadowOf(explore).receiveResult(started.intent, Activity.RESULT_OK, result);

        // Exit must remove the snapshot from the files dir as well as close the screen.
        share.findViewById(R.id.abexitbutton).performClick();
        assertFalse(file.exists());
        assertTrue(share.isFinishing());
    }

    @Test
    public void saveGifOpensTheGifScreenThatSavesAndShares() throws Exception {
        File gif = new File(explore.getFilesDir(), "engine.gif");
        // The saved and shared copies are later compared with these bytes.
        Files.write(gif.toPath(), Base64.getDecoder().decode("R0lGODlhAQABAIAAAAAAAP///yH5BAEAAAAALAAAAAABAAEAAAIBRAA7"));
        Launch.scanner(explore).saveGif(gif.getPath(), 1, 1, 1, new int[]{100}, "Subject", "Message", true, false, null);
        // Unlike the snapshot request, the GIF screen is not started for a result.
        Intent intent = shadowOf(explore).getNextStartedActivity();
        showsSavesAndShares(Launch.start(GifShareActivity.class, intent).get(), gif, "image/gif");
    }

    private void showsSavesAndShares(ShareActivity share, File file, String type) throws Exception {
        ImageView shown = (ImageView) ((ViewGroup) share.findViewById(R.id.erShareChildView)).getChildAt(0);
        assertTrue(((BitmapDrawable) shown.getDrawable()).getBitmap() != null);
        // Read before saving, so the Pictures copy and the shared stream are both measured against
        // the source file.
        byte[] bytes = Files.readAllBytes(file.toPath());

        share.findViewById(R.id.erSaveButton).performClick();
        // Save keeps the file's name in the public Pictures directory and must hand that path to
        // the media scanner.
        File saved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), file.getName());
        assertArrayEquals(bytes, Files.readAllBytes(saved.toPath()));
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(saved.getAbsolutePath()));
        assertFalse(share.findViewById(R.id.erSaveButton).isEnabled());

        share.findViewById(R.id.erShareButton).performClick();
        // Share starts a wrapper intent carrying the send intent in EXTRA_INTENT, the form a
        // chooser takes.
        Intent send = shadowOf(share).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(type, send.getType());
        assertEquals("Subject", send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("Message", send.getStringExtra(Intent.EXTRA_TEXT));
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The stream is a content URI of this authority, not a file path; reading it back depends
        // on the provider roots cleared in setUp.
        assertEquals("com.cydevan.abex.provider", uri.getAuthority());
        assertArrayEquals(bytes, share.getContentResolver().openInputStream(uri).readAllBytes());
    }
}
