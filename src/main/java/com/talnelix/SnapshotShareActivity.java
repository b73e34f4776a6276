/*
 * Share screen for a single image file. onCreate reads the path from the extra key chosen by the
 * constructor, decodes the file into an ImageView inside the parent's share child view, and keeps
 * the File for the later startSave, startShare and cleanup callbacks. The three constructor
 * strings let a subclass change the extra key, the MIME type and the chooser title resource
 * without touching any other code.
 */
package com.talnelix;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.content.FileProvider;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Share screen for the JPEG named by the "snapshotfilename" extra: shows it, saves a copy to the
 * device's pictures, shares it through the FileProvider and deletes it on exit.
 * GifShareActivity reuses it with its own extra and MIME type.
 */
public class SnapshotShareActivity extends ShareActivity {
    private final String mFileExtra;
    private final String mMimeType;
    private final String mChooserTitle;
    private File mFile;

    public SnapshotShareActivity() {
        this("snapshotfilename", "image/jpeg", "erShareImageUsing");
    }

    protected SnapshotShareActivity(String fileExtra, String mimeType, String chooserTitle) {
        mFileExtra = fileExtra;
        mMimeType = mimeType;
        mChooserTitle = chooserTitle;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getStringExtra returns null when the extra is missing, and new File(null) then throws
        // NullPointerException, so the launching intent must carry the path.
        mFile = new File(getIntent().getStringExtra(mFileExtra));
        ImageView image = new ImageView(this);
        image.setImageBitmap(BitmapFactory.decodeFile(mFile.getAbsolutePath()));
        mShareChildView.addView(image, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
    }

    @Override
    public void startSave() {
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        // The copy keeps the source file's name, so saving the same file twice overwrites the
        // earlier copy in the pictures directory.
        File saved = new File(dir, mFile.getName());
        dir.mkdirs();
        try (InputStream in = new FileInputStream(mFile); OutputStream out = new FileOutputStream(saved)) {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }
        // Scanning makes the copy show up in gallery apps. This line is reached only when the copy
        // succeeded, because the catch block returns early.
        MediaScannerConnection.scanFile(this, new String[]{saved.getAbsolutePath()}, new String[]{mMimeType}, null);
        showSaved(true);
    }

    @Override
    public void startShare() {
        // The authority must match a FileProvider declared as the package name plus ".provider",
        // and the file must lie under one of that provider's configured paths; otherwise
        // getUriForFile throws IllegalArgumentException.
        Uri uri = FileProvider.getUriForFile(this, getPackageName() + ".provider", mFile);
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType(mMimeType);
        intent.putExtra(Intent.EXTRA_SUBJECT, mSubject);
        intent.putExtra(Intent.EXTRA_TEXT, mMessage);
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        int title = getResources().getIdentifier(mChooserTitle, "string", getPackageName());
        startActivity(Intent.createChooser(intent, getString(title)));
    }

    @Override
    public void cleanup() {
        mFile.delete();
    }
}
