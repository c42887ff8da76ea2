// Stand-in for the ad service's native ad; none is ever made.
package com.google.android.gms.ads.formats;

public class UnifiedNativeAd {

    /** Told of each loaded native ad. */
    public interface OnUnifiedNativeAdLoadedListener {
        void onUnifiedNativeAdLoaded(UnifiedNativeAd nativeAd);
    }
}
