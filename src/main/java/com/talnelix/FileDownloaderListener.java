package com.talnelix;

/**
 * Receives a FileDownloader's progress and status changes, on the download thread.
 */
public interface FileDownloaderListener {
    void onProgressUpdate(int percent, FileDownloader instance);

    void onDownloadStatusChange(int status, FileDownloader instance);
}
