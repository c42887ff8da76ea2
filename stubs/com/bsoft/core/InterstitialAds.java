// Stand-in for the maker's shared interstitial ad: shows no ad.
package com.bsoft.core;

public class InterstitialAds {

    private InterstitialAds() {
    }

    public static void show() {
    }
}
