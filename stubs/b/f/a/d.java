// Stand-in for ThinDownloadManager's DownloadRequest (not served by any registry here)
package b.f.a;

import android.net.Uri;

/** One download: source http(s) URI, destination file URI and listener. */
public class d {
    public enum a_2 { HIGH }

    final Uri uri;
    Uri destination;
    f listener;
    volatile boolean cancelled;

    public d(Uri uri) {
        this.uri = uri;
    }

    /** Retry policy: accepted, not used. */
    public void a(b.f.a.a_2 retryPolicy) {
    }

    public void a(Uri destination) {
        this.destination = destination;
    }

    /** Priority: accepted, not used (each request gets its own thread). */
    public void a(a_2 priority) {
    }

    public void a(f listener) {
        this.listener = listener;
    }
}
