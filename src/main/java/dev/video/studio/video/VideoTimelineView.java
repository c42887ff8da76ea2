/*
 * Shows evenly spaced frames of a video, decoded on a background thread, under two handles the
 * user drags. setVideoPath reads the length and starts a frame load; the load waits for a laid-out
 * size and starts again from onSizeChanged. Finished frames come back through post and replace the
 * list only if the path still matches, so late results for an earlier or reset video are dropped.
 * Touches move the nearer handle, keep the left one at or before the right, and report both in ms
 * from the stored length.
 */
package dev.video.studio.video;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.media.MediaMetadataRetriever;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import app.lorvobex.util.MediaUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * A row of frames of a video with two handles choosing a part of it. Progress values are
 * fractions 0..1 of the width between the paddings; the listener gets them in milliseconds.
 */
public class VideoTimelineView extends View {

    public interface OnProgressChangeListener {
        /**
         * @param thumb 0 for the left handle, 1 for the right one
         */
        void onProgressChanged(int thumb, long leftMs, long rightMs);
    }

    private static final int BACKGROUND_COLOR = 0xFF424242;
    private static final int DIM_COLOR = 0x99000000;
    private static final int HANDLE_COLOR = 0xFFFFFFFF;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Each handle is 4 dp wide and drawn centred on its position.
     */
    private final float handleWidth;
    private String videoPath;
    private long videoLength;
    /**
     * Invariant: 0 <= leftProgress <= rightProgress <= 1, which onTouchEvent keeps.
     */
    private float leftProgress = 0;
    private float rightProgress = 1;
    /**
     * -1 means no handle is being dragged; ACTION_DOWN sets it and up or cancel clears it.
     */
    private int pressedHandle = -1;
    // One entry per slot; an entry is null when its frame could not be read.
    private List<Bitmap> frames = new ArrayList<>();
    private OnProgressChangeListener listener;

    public VideoTimelineView(Context context, AttributeSet attrs) {
        super(context, attrs);
        handleWidth = 4 * getResources().getDisplayMetrics().density;
    }

    public void reset() {
        // Clearing the path also makes a frame load still in progress discard its result, because
        // its posted path check fails.
        videoPath = null;
        videoLength = 0;
        frames = new ArrayList<>();
        leftProgress = 0;
        rightProgress = 1;
        invalidate();
    }

    /**
     * Reads the duration; an unreadable file gives length 0.
     */
    public void setVideoPath(String path) {
        videoPath = path;
        videoLength = MediaUtils.getDuration(path);
        loadFrames();
    }

    public long getVideoLength() {
        return videoLength;
    }

    public float getLeftProgress() {
        return leftProgress;
    }

    public float getRightProgress() {
        return rightProgress;
    }

    public void setOnProgressChangeListener(OnProgressChangeListener listener) {
        this.listener = listener;
    }

    /**
     * Ignores the IOException that release declares; the retriever is not used afterwards.
     */
    private static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (IOException ignored) {
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        loadFrames();
    }

    /**
     * Reads width / height frames on a background thread and hands them to the main thread.
     */
    private void loadFrames() {
        // Copies the fields into finals so the thread works with one consistent path, size and
        // length even if the fields change meanwhile.
        final String path = videoPath;
        final int height = getHeight() - getPaddingTop() - getPaddingBottom();
        final int width = getWidth() - getPaddingLeft() - getPaddingRight();
        final long length = videoLength;
        // Returns before layout, when the size is still 0, or without a readable video;
        // onSizeChanged or setVideoPath starts the load again later.
        if (path == null || length <= 0 || width <= 0 || height <= 0) {
            return;
        }
        // One roughly square slot per frame: 1000 px wide and 100 px high gives 10 frames, and a
        // strip narrower than its height still gets 1.
        final int count = Math.max(1, width / height);
        new Thread(() -> {
            List<Bitmap> loaded = new ArrayList<>();
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                retriever.setDataSource(path);
                for (int i = 0; i < count; i++) {
                    // The middle of each slot, in microseconds.
                    long timeUs = (long) ((i + 0.5) * length * 1000 / count);
                    Bitmap frame = retriever.getFrameAtTime(timeUs, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
                    if (frame != null) {
                        // createScaledBitmap can return its input when no scaling is needed, so
                        // the source is recycled only when a new bitmap was made.
                        Bitmap scaled = Bitmap.createScaledBitmap(frame, Math.max(1, width / count), height, true);
                        if (scaled != frame) {
                            frame.recycle();
                        }
                        frame = scaled;
                    }
                    loaded.add(frame);
                }
            } catch (RuntimeException e) {
                // Frames that could not be read are left out; the plain background shows instead.
            } finally {
                release(retriever);
            }
            // The frames are swapped in on the main thread, where onDraw reads them.
            post(() -> {
                if (path.equals(videoPath)) {
                    frames = loaded;
                    invalidate();
                }
            });
        }).start();
    }

    private float contentWidth() {
        return getWidth() - getPaddingLeft() - getPaddingRight();
    }

    private float toX(float progress) {
        return getPaddingLeft() + progress * contentWidth();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int left = getPaddingLeft();
        int top = getPaddingTop();
        int right = getWidth() - getPaddingRight();
        int bottom = getHeight() - getPaddingBottom();

        paint.setColor(BACKGROUND_COLOR);
        canvas.drawRect(left, top, right, bottom, paint);
        // The slot count comes from the list, so each entry gets an equal share; integer
        // arithmetic makes neighbouring slots touch without gaps.
        int count = frames.size();
        for (int i = 0; i < count; i++) {
            Bitmap frame = frames.get(i);
            if (frame != null) {
                Rect slot = new Rect(left + (right - left) * i / count, top,
                        left + (right - left) * (i + 1) / count, bottom);
                canvas.drawBitmap(frame, null, slot, null);
            }
        }

        float leftX = toX(leftProgress);
        float rightX = toX(rightProgress);
        paint.setColor(DIM_COLOR);
        canvas.drawRect(left, top, leftX, bottom, paint);
        canvas.drawRect(rightX, top, right, bottom, paint);
        paint.setColor(HANDLE_COLOR);
        canvas.drawRect(leftX - handleWidth / 2, top, leftX + handleWidth / 2, bottom, paint);
        canvas.drawRect(rightX - handleWidth / 2, top, rightX + handleWidth / 2, bottom, paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // The nearer handle is dragged; when both stand together, the side of the touch decides.
                float toLeft = Math.abs(x - toX(leftProgress));
                float toRight = Math.abs(x - toX(rightProgress));
                // Example: with handles at x 100 and 300, a touch at 150 picks the left one; with
                // both at 200, a touch at 190 picks left and one at 210 picks right.
                pressedHandle = toLeft < toRight || (toLeft == toRight && x < toX(leftProgress)) ? 0 : 1;
                // Consuming ACTION_DOWN is what makes the view receive the following move and up
                // events.
                return true;
            case MotionEvent.ACTION_MOVE:
                if (pressedHandle < 0) {
                    return true;
                }
                // The touch is clamped to 0..1, so dragging past either padding pins the handle to
                // that end.
                float progress = Math.max(0, Math.min(1, (x - getPaddingLeft()) / contentWidth()));
                if (pressedHandle == 0) {
                    // Clamping against the other handle lets the handles meet but never cross.
                    leftProgress = Math.min(progress, rightProgress);
                } else {
                    rightProgress = Math.max(progress, leftProgress);
                }
                invalidate();
                if (listener != null) {
                    // Example: leftProgress 0.25 of an 8000 ms video is reported as 2000 ms.
                    listener.onProgressChanged(pressedHandle, Math.round(leftProgress * videoLength),
                            Math.round(rightProgress * videoLength));
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                pressedHandle = -1;
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }
}
