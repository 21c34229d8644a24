// Stand-in for ThinDownloadManager's DefaultRetryPolicy (not served by any registry here)
package b.f.a;

/** Accepted by d; the stand-in makes one attempt with fixed timeouts. */
public class a_2 {
}
