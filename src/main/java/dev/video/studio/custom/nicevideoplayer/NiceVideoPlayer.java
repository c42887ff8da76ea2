/*
 * Declares only a callback interface of four methods without arguments; the outer class holds no
 * state.
 */
package dev.video.studio.custom.nicevideoplayer;

/**
 * Holds the player's callback.
 */
public class NiceVideoPlayer {

    public interface Callback {
        void onEmptyC();

        void onEmptyD();

        void onEmptyE();

        void onEmptyF();
    }
}
