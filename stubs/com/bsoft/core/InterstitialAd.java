// Stand-in for the maker's interstitial ad: shows no ad.
package com.bsoft.core;

public class InterstitialAd {

    public void show() {
    }
}
