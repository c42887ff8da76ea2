// Stand-in for the video player view's event callback.
package com.halilibo.bettervideoplayer;

public interface BetterVideoCallback {

    /** Playing started (true) or paused or completed (false). */
    void a(boolean playing);

    /** Prepared. */
    void b(BetterVideoPlayer player);

    /** Preparing. */
    void c(BetterVideoPlayer player);

    /** Stopped. */
    void d(BetterVideoPlayer player);

    /** Completed. */
    void e(BetterVideoPlayer player);

    /** Started. */
    void f(BetterVideoPlayer player);

    /** Paused. */
    void a(BetterVideoPlayer player);

    /** Buffering percent. */
    void a(int percent);

    void a(BetterVideoPlayer player, Exception e);

    /** Position update while playing, every 100 ms. */
    void a(int position, BetterVideoPlayer player);

    /** Controls shown or hidden; this player has no controls. */
    void a(BetterVideoPlayer player, boolean shown);
}
