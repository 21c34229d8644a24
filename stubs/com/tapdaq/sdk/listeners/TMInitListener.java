// Stand-in for the Tapdaq ad SDK's init listener (not served by any registry here)
package com.tapdaq.sdk.listeners;

/** Only held by App; the stand-in SDK never initialises anything. */
public class TMInitListener {
}
