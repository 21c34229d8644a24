// Stand-in for ThinDownloadManager's DownloadStatusListener (not served by any registry here)
package com.thin.downloadmanager;

/** Called on the main thread: completion, failure or cancellation, progress. */
public interface DownloadStatusListener {
    void onDownloadComplete(int id);

    void onDownloadFailed(int id, int errorCode, String errorMessage);

    void onProgress(int id, long totalBytes, long downloadedBytes, int progress);
}
