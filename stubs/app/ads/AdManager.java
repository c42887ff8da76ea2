// Stand-in for the ad helper: no ad service, so no ad is ever loaded.
package app.ads;

import android.content.Context;

public class AdManager {

    private static AdManager instance;

    private AdManager() {
    }

    public static AdManager getInstance(Context context) {
        if (instance == null) {
            instance = new AdManager();
        }
        return instance;
    }

    public boolean isAdLoaded() {
        return false;
    }

    public void showAd() {
    }
}
