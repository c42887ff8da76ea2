// Stand-in for the maker's banner ad: loads and shows no ad.
package com.bsoft.core;

import android.content.Context;
import android.widget.FrameLayout;

public class BannerAd {

    public BannerAd(Context context, FrameLayout container) {
    }

    public BannerAd setAdUnitId(String adUnitId) {
        return this;
    }

    public void load() {
    }
}
