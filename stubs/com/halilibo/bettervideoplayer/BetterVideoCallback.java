// Stand-in for the video player view's event callback.
package com.halilibo.bettervideoplayer;

public interface BetterVideoCallback {

    /** Playing started (true) or paused or completed (false). */
    void onPlayStateChanged(boolean playing);

    /** Prepared. */
    void onPrepared(BetterVideoPlayer player);

    /** Preparing. */
    void onPreparing(BetterVideoPlayer player);

    /** Stopped. */
    void onStopped(BetterVideoPlayer player);

    /** Completed. */
    void onCompletion(BetterVideoPlayer player);

    /** Started. */
    void onStarted(BetterVideoPlayer player);

    /** Paused. */
    void onPaused(BetterVideoPlayer player);

    /** Buffering percent. */
    void onBuffering(int percent);

    void onError(BetterVideoPlayer player, Exception e);

    /** Position update while playing, every 100 ms. */
    void onPositionChanged(int position, BetterVideoPlayer player);

    /** Controls shown or hidden; this player has no controls. */
    void onToggleControls(BetterVideoPlayer player, boolean shown);
}
