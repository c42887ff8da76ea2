// Stand-in for the video player view: plays through MediaPlayer on a SurfaceView, with no control UI.
package com.halilibo.bettervideoplayer;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.Window;
import android.widget.FrameLayout;

import java.io.IOException;

public class BetterVideoPlayer extends FrameLayout {

    private static final int TICK_MS = 100;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private MediaPlayer player;
    private SurfaceHolder surfaceHolder;
    private boolean prepared;
    private boolean autoPlay;
    private BetterVideoCallback callback;
    private BetterVideoProgressCallback progressCallback;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            // Posted first, so a pause from inside the callbacks removes it.
            handler.postDelayed(this, TICK_MS);
            int position = getCurrentPosition();
            if (progressCallback != null) {
                progressCallback.onProgressUpdate(position, getDuration());
            }
            if (callback != null) {
                callback.onPositionChanged(position, BetterVideoPlayer.this);
            }
        }
    };

    public BetterVideoPlayer(Context context, AttributeSet attrs) {
        super(context, attrs);
        SurfaceView surfaceView = new SurfaceView(context);
        addView(surfaceView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        // Playback does not wait for the surface; the picture joins when it exists.
        surfaceView.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                surfaceHolder = holder;
                if (player != null) {
                    player.setDisplay(holder);
                }
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                surfaceHolder = null;
                if (player != null) {
                    player.setDisplay(null);
                }
            }
        });
    }

    public void setSource(Uri uri) {
        if (player == null) {
            player = new MediaPlayer();
            player.setOnPreparedListener(mp -> {
                prepared = true;
                if (callback != null) {
                    callback.onPrepared(this);
                }
                if (autoPlay) {
                    start();
                }
            });
            player.setOnCompletionListener(mp -> {
                handler.removeCallbacks(tick);
                if (callback != null) {
                    callback.onCompletion(this);
                    callback.onPlayStateChanged(false);
                }
            });
            player.setOnErrorListener((mp, what, extra) -> {
                handler.removeCallbacks(tick);
                prepared = false;
                reportError(new Exception("MediaPlayer error " + what + ", " + extra));
                return true;
            });
            player.setOnBufferingUpdateListener((mp, percent) -> {
                if (callback != null) {
                    callback.onBuffering(percent);
                }
            });
            if (surfaceHolder != null) {
                player.setDisplay(surfaceHolder);
            }
        }
        try {
            player.setDataSource(getContext(), uri);
        } catch (IOException e) {
            reportError(e);
            return;
        }
        if (callback != null) {
            callback.onPreparing(this);
        }
        player.prepareAsync();
    }

    private void reportError(Exception e) {
        if (callback != null) {
            callback.onError(this, e);
        }
    }

    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public void setHideControlPlay(boolean hide) {
    }

    /**
     * Does nothing in this stub; the library's player hides its controls once playback starts.
     */
    public void setHideControlsOnPlay(boolean hide) {
    }

    /**
     * Does nothing here; the library's player shows a thin progress bar along its bottom edge.
     */
    public void setBottomProgressBarVisibility(boolean visible) {
    }

    /**
     * Does nothing here; the library's player uses the window for swipe gestures that seek and
     * change volume and brightness.
     */
    public void enableSwipeGestures(Window window) {
    }

    public void setCallback(BetterVideoCallback callback) {
        this.callback = callback;
    }

    public void setProgressCallback(BetterVideoProgressCallback progressCallback) {
        this.progressCallback = progressCallback;
    }

    /** True once prepared, until stopped, reset, released or failed. */
    public boolean isPrepared() {
        return prepared;
    }

    public boolean isPlaying() {
        return prepared && player.isPlaying();
    }

    public void start() {
        if (!prepared) {
            return;
        }
        player.start();
        handler.removeCallbacks(tick);
        handler.post(tick);
        if (callback != null) {
            callback.onStarted(this);
            callback.onPlayStateChanged(true);
        }
    }

    public void pause() {
        if (!prepared) {
            return;
        }
        if (player.isPlaying()) {
            player.pause();
        }
        handler.removeCallbacks(tick);
        if (callback != null) {
            callback.onPaused(this);
            callback.onPlayStateChanged(false);
        }
    }

    public void stop() {
        if (player == null) {
            return;
        }
        handler.removeCallbacks(tick);
        if (prepared) {
            player.stop();
            prepared = false;
        }
        if (callback != null) {
            callback.onStopped(this);
        }
    }

    public void reset() {
        if (player == null) {
            return;
        }
        handler.removeCallbacks(tick);
        player.reset();
        prepared = false;
    }

    public void release() {
        handler.removeCallbacks(tick);
        if (player != null) {
            player.release();
            player = null;
        }
        prepared = false;
    }

    /** Pauses when playing, else starts. */
    public void togglePlayPause() {
        if (isPlaying()) {
            pause();
        } else {
            start();
        }
    }

    public void seekTo(int position) {
        if (prepared) {
            player.seekTo(position);
        }
    }

    public void setVolume(float left, float right) {
        if (player != null) {
            player.setVolume(left, right);
        }
    }

    public int getDuration() {
        return prepared ? player.getDuration() : 0;
    }

    public int getCurrentPosition() {
        return prepared ? player.getCurrentPosition() : 0;
    }
}
