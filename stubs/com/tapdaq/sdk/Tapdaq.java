// Stand-in for the Tapdaq ad SDK (not served by any registry here)
package com.tapdaq.sdk;

import android.app.Activity;

/** No ad is ever loaded, so nothing is ever ready. */
public class Tapdaq {
    private static final Tapdaq instance = new Tapdaq();

    public static Tapdaq getInstance() {
        return instance;
    }

    public boolean isInterstitialReady(Activity activity, String placementTag) {
        return false;
    }

    public boolean isVideoReady(Activity activity, String placementTag) {
        return false;
    }

    public boolean isRewardedVideoReady(Activity activity, String placementTag) {
        return false;
    }
}
