// Stand-in for ThinDownloadManager's DownloadStatusListener (not served by any registry here)
package b.f.a;

/** Called on the main thread: completion, failure or cancellation, progress. */
public interface f {
    void a(int id);

    void a(int id, int errorCode, String errorMessage);

    void a(int id, long totalBytes, long downloadedBytes, int progress);
}
