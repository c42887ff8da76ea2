// Stand-in for the maker's ad store: keeps no ad.
package com.bsoft.core;

import com.google.android.gms.ads.formats.UnifiedNativeAd;

public class CoreManager {

    private static final CoreManager INSTANCE = new CoreManager();

    private CoreManager() {
    }

    public static CoreManager getInstance() {
        return INSTANCE;
    }

    public void addNativeAd(UnifiedNativeAd nativeAd) {
    }
}
