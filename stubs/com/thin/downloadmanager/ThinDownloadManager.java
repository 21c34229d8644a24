// Stand-in for ThinDownloadManager's ThinDownloadManager (not served by any registry here)
package com.thin.downloadmanager;

import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

/**
 * Downloads each request's URI to its destination file on a worker thread; the listener hears
 * progress, completion and failure (cancellation included) on the main thread.
 */
public class ThinDownloadManager {
    private final Handler main = new Handler(Looper.getMainLooper());
    private final Map<Integer, DownloadRequest> running = new HashMap<>();

    public void add(final DownloadRequest request, final int id) {
        synchronized (running) {
            running.put(id, request);
        }
        new Thread(() -> download(request, id), "download-" + id).start();
    }

    /** Cancels the download with this id; its listener then hears a failure. */
    public void cancel(int id) {
        synchronized (running) {
            DownloadRequest request = running.get(id);
            if (request != null) request.cancelled = true;
        }
    }

    private void download(final DownloadRequest r, final int id) {
        File file = new File(r.destination.getPath());
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(r.uri.toString()).openConnection();
            conn.setConnectTimeout(5000);
            conn.setReadTimeout(5000);
            int code = conn.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) throw new IOException("HTTP " + code);
            final long total = conn.getContentLength();
            long done = 0;
            file.getParentFile().mkdirs();
            try (InputStream in = conn.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buf = new byte[8192];
                for (int n; !r.cancelled && (n = in.read(buf)) != -1; ) {
                    out.write(buf, 0, n);
                    final long now = done += n;
                    final int percent = total > 0 ? (int) (now * 100 / total) : 0;
                    main.post(() -> r.listener.onProgress(id, total, now, percent));
                }
            }
            if (r.cancelled) throw new IOException("Download cancelled");
            main.post(() -> r.listener.onDownloadComplete(id));
        } catch (IOException e) {
            file.delete();
            final String message = e.getMessage();
            // The error code is always 0 in this stub, for cancellation and HTTP failures alike,
            // unlike ThinDownloadManager, which reports a separate error constant for each cause.
            main.post(() -> r.listener.onDownloadFailed(id, 0, message));
        } finally {
            if (conn != null) conn.disconnect();
            synchronized (running) {
                if (running.get(id) == r) running.remove(id);
            }
        }
    }
}
