/*
 * Reuses HidePlayButtonListener for TrimVideoFragment's playIcon, which is read once at
 * construction.
 */
package app.lorvobex.ui;

/**
 * Hides TrimVideoFragment's play icon when its fade-out ends.
 */
public class PlayIconFadeListener extends HidePlayButtonListener {

    public PlayIconFadeListener(TrimVideoFragment fragment) {
        super(fragment.playIcon);
    }
}
