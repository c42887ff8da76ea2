// Stand-in for the ad service's native ad; none is ever made.
package com.google.android.gms.ads.formats;

public class i {

    /** Told of each loaded native ad. */
    public interface b_2 {
        void onNativeAdLoaded(i nativeAd);
    }
}
