/*
 * An animator listener that sets one view to INVISIBLE when an animation ends, so the view keeps
 * its layout space.
 */
package app.lorvobex.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;

/**
 * Hides VideoToMp3Fragment's play button when its fade-out ends.
 */
public class HidePlayButtonListener extends AnimatorListenerAdapter {
    private final View playButton;

    HidePlayButtonListener(View playButton) {
        this.playButton = playButton;
    }

    public HidePlayButtonListener(VideoToMp3Fragment fragment) {
        // Reads the fragment's playButton once, so that view must exist before this listener is
        // built.
        this(fragment.playButton);
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        playButton.setVisibility(View.INVISIBLE);
    }
}
