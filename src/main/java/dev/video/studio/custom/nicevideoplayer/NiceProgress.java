/*
 * Declares only a callback interface that takes long values; the outer class holds no state.
 */
package dev.video.studio.custom.nicevideoplayer;

/**
 * Holds the listener of the player's progress.
 */
public class NiceProgress {

    public interface Listener {
        void onLongReceived(long right);

        void onLongReceivedB(long right);
    }
}
