// Stand-in for ThinDownloadManager's DefaultRetryPolicy (not served by any registry here)
package com.thin.downloadmanager;

/** Accepted by DownloadRequest; the stand-in makes one attempt with fixed timeouts. */
public class DefaultRetryPolicy {
}
