package com.talnelix;

import java.io.Closeable;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Downloads a URL into a file on its own thread as soon as it is made, reporting progress and
 * status to the listener, then runs onDone on that thread.
 * Status: 1 connecting, 2 downloading, 3 finished, 4 failed.
 */
public class FileDownloader {
    private final FileDownloaderListener mListener;
    private volatile int mStatus = 0;
    private volatile boolean mFileError = false;

    public FileDownloader(final String url, final String file, FileDownloaderListener listener, final Runnable onDone) {
        mListener = listener;
        new Thread(new Runnable() {
            @Override
            public void run() {
                download(url, file);
                onDone.run();
            }
        }).start();
    }

    public int getStatus() {
        return mStatus;
    }

    /** True when the download failed because the file could not be written. */
    public boolean isFileError() {
        return mFileError;
    }

    private void download(String url, String file) {
        InputStream in = null;
        OutputStream out = null;
        // Set around each file operation, so a failure there is told apart from a network one.
        boolean writing = false;
        try {
            setStatus(1);
            URLConnection connection = new URL(url).openConnection();
            in = connection.getInputStream();
            int length = connection.getContentLength();
            writing = true;
            out = new FileOutputStream(file);
            writing = false;
            setStatus(2);
            byte[] buffer = new byte[8192];
            long total = 0;
            int percent = 0;
            int n;
            while ((n = in.read(buffer)) != -1) {
                writing = true;
                out.write(buffer, 0, n);
                writing = false;
                total += n;
                // Without a content length, progress is only reported at the end.
                if (length > 0 && total * 100 / length != percent) {
                    percent = (int) (total * 100 / length);
                    mListener.onProgressUpdate(percent, this);
                }
            }
            writing = true;
            out.close();
            out = null;
            if (percent != 100) {
                mListener.onProgressUpdate(100, this);
            }
            setStatus(3);
        } catch (IOException e) {
            mFileError = writing;
            setStatus(4);
        } finally {
            close(in);
            close(out);
        }
    }

    private static void close(Closeable stream) {
        if (stream != null) {
            try {
                stream.close();
            } catch (IOException ignored) {
            }
        }
    }

    private void setStatus(int status) {
        mStatus = status;
        mListener.onDownloadStatusChange(status, this);
    }
}
