package dev.video.studio.video;

/**
 * Holds the listener of the video controls' seek bar.
 */
public class VideoControllerView {

    public interface ControllerListener {
        void onSeekStarted();

        void onSeekChanged();

        void onSeekEnded();
    }
}
