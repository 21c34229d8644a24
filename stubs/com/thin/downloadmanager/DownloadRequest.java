// Stand-in for ThinDownloadManager's DownloadRequest (not served by any registry here)
package com.thin.downloadmanager;

import android.net.Uri;

/** One download: source http(s) URI, destination file URI and listener. */
public class DownloadRequest {
    public enum Priority { HIGH }

    final Uri uri;
    Uri destination;
    DownloadStatusListener listener;
    volatile boolean cancelled;

    public DownloadRequest(Uri uri) {
        this.uri = uri;
    }

    /** Retry policy: accepted, not used. */
    public void setRetryPolicy(DefaultRetryPolicy retryPolicy) {
    }

    public void setDestinationURI(Uri destination) {
        this.destination = destination;
    }

    /** Priority: accepted, not used (each request gets its own thread). */
    public void setPriority(Priority priority) {
    }

    public void setDownloadListener(DownloadStatusListener listener) {
        this.listener = listener;
    }
}
