// Stand-in for the video player view's progress callback.
package com.halilibo.bettervideoplayer;

public interface BetterVideoProgressCallback {

    /** Called every 100 ms while playing, in milliseconds. */
    void onProgressUpdate(int position, int duration);
}
