// Stand-in for the ad service's ad listener: told when an ad fails to load.
package com.google.android.gms.ads;

public class AdListener {

    public void onAdFailedToLoad(int errorCode) {
    }
}
