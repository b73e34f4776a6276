/*
 * Downloads the file at a URL passed in the launch intent into the root of external storage, then
 * has the media scanner index it and reports each outcome in a non-cancelable dialog whose buttons
 * end the activity. onCreate resolves every layout, view and string id by resource name and parses
 * the URL. startDownload picks a target name and, once the write-storage permission check passes,
 * doFileDownload hands the work to a FileDownloader whose completion hook is moved to the UI
 * thread. A finished download leads to onDownloadComplete, which connects a
 * MediaScannerConnection; the connect callback starts the scan, and the scan callback disconnects
 * and shows success or failure. mUrl, mFilename and mMimeType are set in onCreate or startDownload
 * and read by the later callbacks, so they refer to the latest attempt.
 */
package com.talnelix;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.view.Window;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.Date;

public class SaveToDevice extends Activity implements ActivityCompat.OnRequestPermissionsResultCallback, FileDownloaderListener, MediaScannerConnection.MediaScannerConnectionClient {
    public final static String EXTRA_URL = "url";

    private FileDownloader mDownloader = null;
    private ProgressBar mProgressView = null;
    private TextView mLabel = null;
    /**
     * Resource ids looked up once in onCreate by name; each is 0 if the app lacks that name, and
     * getString(0) would then throw Resources.NotFoundException.
     */
    private int mProgressId;
    private int mLabelId;
    private int mDownloadingLabelString;
    private int mOKString;
    private int mCancelString;
    private int mRetryString;
    private int mUnableToSaveString;
    private int mPleaseCheckWifiString;
    private int mUnableToDownloadString;
    private int mInvalidURLString;
    private int mValueNotURLString;
    private int mUnsupportedFileString;
    private int mFileNotSupportedString;
    private int mFreeSpaceRequestString;
    private int mDevicePermissionsFailString;
    private int mPhotoInGalleryString;
    private int mMediaSavedString;
    private int mSavingString;
    /**
     * Parsed in onCreate; startDownload derives the MIME type and the file extension from its
     * text.
     */
    private URL mUrl;
    /**
     * Absolute target path, rebuilt on every startDownload, so a retry writes a new file rather
     * than reusing the old name.
     */
    private String mFilename;

    private MediaScannerConnection mScanner = null;
    /**
     * Guessed from the URL text; null when URLConnection does not recognize the name, and passed
     * unchanged to the scanner.
     */
    private String mMimeType;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        String pkg = getPackageName();
        Resources res = getResources();
        setContentView(res.getIdentifier("ersavetodevice", "layout", pkg));

        mProgressId = res.getIdentifier("erSaveProgress", "id", pkg);
        mLabelId = res.getIdentifier("erSaveLabel", "id", pkg);
        mPhotoInGalleryString = res.getIdentifier("erPhotoInGallery", "string", pkg);
        mDownloadingLabelString = res.getIdentifier("erDownloadingLabel", "string", pkg);
        mOKString = res.getIdentifier("erOK", "string", pkg);
        mCancelString = res.getIdentifier("erCancel", "string", pkg);
        mRetryString = res.getIdentifier("erRetry", "string", pkg);
        mUnableToSaveString = res.getIdentifier("erUnableToSave", "string", pkg);
        mPleaseCheckWifiString = res.getIdentifier("erPleaseCheckWifi", "string", pkg);
        mUnableToDownloadString = res.getIdentifier("erUnableToDownload", "string", pkg);
        mInvalidURLString = res.getIdentifier("erInvalidURL", "string", pkg);
        mValueNotURLString = res.getIdentifier("erValueNotURL", "string", pkg);
        mUnsupportedFileString = res.getIdentifier("erUnsupportedFile", "string", pkg);
        mFileNotSupportedString = res.getIdentifier("erFileNotSupported", "string", pkg);
        mFreeSpaceRequestString = res.getIdentifier("erFreeSpaceRequest", "string", pkg);
        mDevicePermissionsFailString = res.getIdentifier("erDevicePermissionsFail", "string", pkg);
        mMediaSavedString = res.getIdentifier("erMediaSaved", "string", pkg);
        mSavingString = res.getIdentifier("erSaving", "string", pkg);

        mProgressView = (ProgressBar)findViewById(mProgressId);
        mLabel = (TextView)findViewById(mLabelId);

        Intent intent = getIntent();
        // A null intent ends the activity with no dialog; an unparsable URL extra stops at the
        // invalid-URL dialog before any download state is set up.
        if (intent == null) {
            finish();
        } else {
            try {
                mUrl = new URL(intent.getStringExtra(EXTRA_URL));
            } catch (MalformedURLException me) {
                onInvalidUrl();
                return;
            }
            startDownload();
        }
    }

    private void startDownload() {
        mLabel.setText(getString(mDownloadingLabelString));
        // The bar starts at 10 until onProgressUpdate replaces it with the downloader's percent.
        mProgressView.setProgress(10);

        mMimeType = URLConnection.guessContentTypeFromName(mUrl.toString());
        // The extension comes from a substring search on the lowercased whole URL, in this order,
        // with .mp4 when nothing matches: "a/photo.JPG" gives ".jpg" and "clip.mov" gives ".mp4".
        // Because .jpg is tested first, a URL containing both ".jpg" and ".png" gets ".jpg", and a
        // match may come from the host or query part.
        String smallurl = mUrl.toString().toLowerCase();
        String extension = ".mp4";
        if (smallurl.contains(".jpg")) {
            extension = ".jpg";
        } else if (smallurl.contains(".jpeg")) {
            extension = ".jpeg";
        } else if (smallurl.contains(".png")) {
            extension = ".png";
        } else if (smallurl.contains(".gif")) {
            extension = ".gif";
        } else if (smallurl.contains(".m4v")) {
            extension = ".m4v";
        }

        // Pattern: day, month, two-digit year, then 12-hour-clock hour, minutes, seconds and
        // milliseconds; the millisecond part keeps names from quick retries apart. The file goes
        // directly under the external storage root with a fixed prefix.
        SimpleDateFormat sdf = new SimpleDateFormat("ddMMyy-hhmmss-SSS");
        mFilename = Environment.getExternalStorageDirectory().getAbsoluteFile() + "/Velvaro-Saved-" + sdf.format(new Date()) + extension;
        // When the permission is missing, isStoragePermissionGranted starts the system request and
        // returns false, and the download resumes from onRequestPermissionsResult.
        if (isStoragePermissionGranted()) {
            doFileDownload();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The request code is not checked, so any permission result arriving here is treated as
        // the storage request; an empty result array counts as refused and leads to the
        // no-permission dialog.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            Log.v("Permissions", "Permission: " + permissions[0] + "was " + grantResults[0]);
            doFileDownload();
        } else {
            onNoPermission();
        }
    }

    private void doFileDownload() {
        // The activity is passed as listener for progress updates, and the runnable is the hook in
        // which the outcome is read back from the downloader's status and error flag.
        mDownloader = new FileDownloader(mUrl.toString(), mFilename, this, new Runnable() {
            @Override
            public void run() {
                // The outcome is handled on the UI thread because every branch updates views or
                // shows a dialog, whatever thread FileDownloader runs the hook on.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // status 3: download finished
                        if (mDownloader.getStatus() == 3) {
                            onDownloadComplete();
                        } else if (mDownloader.isFileError()) {
                            onFileError();
                        } else {
                            onError();
                        }
                    }
                });
            }
        });
    }

    public  boolean isStoragePermissionGranted() {
        // The runtime check applies from API 23 (M) on.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_GRANTED) {
                Log.v("Permissions","Permission is granted");
                return true;
            } else {
                Log.v("Permissions","Permission is revoked");
                // Request code 1 is not read back; the answer arrives in
                // onRequestPermissionsResult.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
                return false;
            }
        }
        else { //permission is automatically granted on sdk<23 upon installation
            Log.v("Permissions","Permission is granted");
            return true;
        }
    }

    @Override
    public void onProgressUpdate(int percent, FileDownloader instance) {
        // Replaces the starting value of 10 set by startDownload.
        mProgressView.setProgress(percent);
    }

    @Override
    public void onDownloadStatusChange(int status, FileDownloader instance) {

    }

    public void onFileError() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getString(mFreeSpaceRequestString))
                .setCancelable(false)
                .setTitle(getString(mUnableToSaveString))
                .setNegativeButton(getString(mCancelString),new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        finish();
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    public void onError() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getString(mPleaseCheckWifiString))
                .setCancelable(false)
                .setTitle(getString(mUnableToDownloadString))
                .setPositiveButton(getString(mRetryString), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,int id) {
                        // Retry runs the whole of startDownload again, with a new file name, a new
                        // permission check and a new FileDownloader, then dismisses this dialog.
                        startDownload();
                        dialog.cancel();
                    }
                })
                .setNegativeButton(getString(mCancelString),new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        finish();
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    public void onNoPermission() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getString(mDevicePermissionsFailString))
                .setCancelable(false)
                .setTitle(getString(mUnableToDownloadString))
                .setPositiveButton(getString(mCancelString), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,int id) {
                        finish();
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    public void onInvalidUrl() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getString(mValueNotURLString))
                .setCancelable(false)
                .setTitle(getString(mInvalidURLString))
                .setNegativeButton(getString(mOKString),new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        finish();
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    public void onSuccess() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getString(mPhotoInGalleryString))
                .setCancelable(false)
                .setTitle(getString(mMediaSavedString))
                .setNegativeButton(getString(mOKString),new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        finish();
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    public void onScanError() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getString(mFileNotSupportedString))
                .setCancelable(false)
                .setTitle(getString(mUnsupportedFileString))
                .setNegativeButton(getString(mOKString),new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        finish();
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    public void onDownloadComplete() {
        mLabel.setText(getString(mSavingString));
        // The activity serves as both context and client, so the scanner calls
        // onMediaScannerConnected and onScanCompleted below; the scan cannot start until the
        // connection is up.
        mScanner = new MediaScannerConnection(this, this);
        mScanner.connect();
    }

    @Override
    public void onMediaScannerConnected() {
        // Scans the file written by the latest attempt, with the MIME type guessed in
        // startDownload.
        mScanner.scanFile(mFilename, mMimeType);
    }

    @Override
    public void onScanCompleted(String path, Uri uri) {
        // A null Uri means the scanner did not register the file; the flag is copied into a final
        // local so that the UI-thread runnable can read it after this callback returns.
        final boolean greatSuccess = (uri != null);
        // The connection is released before the dialog appears, since only one file is scanned per
        // connection.
        mScanner.disconnect();
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (greatSuccess) {
                    onSuccess();
                } else {
                    onScanError();
                }
            }
        });
    }
}
