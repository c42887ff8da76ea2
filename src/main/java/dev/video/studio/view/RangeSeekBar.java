/*
 * Converts between values, fractions 0..1 and screen x: the setters and getters go through
 * absoluteMin and absoluteMax, while drawing and touch go through the line, which is inset by one
 * thumb radius. setRangeValues must run before any setter or getter, because both conversions read
 * the range. A drag moves the nearer thumb without letting the thumbs cross.
 */
package dev.video.studio.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A line with two round thumbs selecting a range of values. Values come back as Integer, the only
 * type the app uses. The listener is told when a drag ends.
 */
public class RangeSeekBar<T extends Number> extends View {

    public interface OnRangeSeekBarChangeListener<T> {
        void onRangeSeekBarValuesChanged(RangeSeekBar<?> bar, T minValue, T maxValue);
    }

    private static final int LINE_COLOR = 0xFFBDBDBD;
    private static final int HIGHLIGHT_COLOR = 0xFF2196F3;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float thumbRadius;
    private final float lineHeight;
    private T absoluteMin;
    private T absoluteMax;
    // Selected values as fractions 0..1 of the range.
    private double normalizedMin = 0;
    private double normalizedMax = 1;
    /**
     * Chosen on ACTION_DOWN and kept for the whole drag.
     */
    private boolean draggingMin;
    private OnRangeSeekBarChangeListener<T> listener;

    public RangeSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        thumbRadius = 10 * density;
        lineHeight = 4 * density;
    }

    public void setRangeValues(T min, T max) {
        absoluteMin = min;
        absoluteMax = max;
    }

    public void setSelectedMinValue(T value) {
        // Clamped to [0, normalizedMax]: with range 0..100 and the max at 50, asking for a min of
        // 80 puts the min at 0.5 as well.
        normalizedMin = Math.max(0, Math.min(normalizedMax, toNormalized(value)));
        invalidate();
    }

    public void setSelectedMaxValue(T value) {
        // Clamped to [normalizedMin, 1], so call order matters: with the min at 0.6, asking for a
        // max of 40 on range 0..100 leaves the max at 0.6.
        normalizedMax = Math.min(1, Math.max(normalizedMin, toNormalized(value)));
        invalidate();
    }

    public T getSelectedMinValue() {
        return toValue(normalizedMin);
    }

    public T getSelectedMaxValue() {
        return toValue(normalizedMax);
    }

    public void setOnRangeSeekBarChangeListener(OnRangeSeekBarChangeListener<T> listener) {
        this.listener = listener;
    }

    private double toNormalized(T value) {
        double min = absoluteMin.doubleValue();
        double range = absoluteMax.doubleValue() - min;
        // An empty range (a track of length 0) puts both thumbs at the start.
        return range == 0 ? 0 : (value.doubleValue() - min) / range;
    }

    @SuppressWarnings("unchecked")
    private T toValue(double normalized) {
        double min = absoluteMin.doubleValue();
        double value = min + normalized * (absoluteMax.doubleValue() - min);
        // Always builds an Integer and rounds: range 0..90 with fraction 0.333 gives 29.97, which
        // is returned as 30.
        return (T) Integer.valueOf((int) Math.round(value));
    }

    private float lineLeft() {
        // Inset by the thumb radius so that a thumb at either end is drawn whole inside the
        // padding.
        return getPaddingLeft() + thumbRadius;
    }

    private float lineWidth() {
        return getWidth() - getPaddingLeft() - getPaddingRight() - 2 * thumbRadius;
    }

    private float toScreenX(double normalized) {
        return (float) (lineLeft() + normalized * lineWidth());
    }

    private double toNormalizedX(float x) {
        // Clamped so that touches beyond the line pin the thumb at an end.
        return Math.max(0, Math.min(1, (x - lineLeft()) / lineWidth()));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Vertical centre of the padded area; the line and the thumbs are drawn around it.
        float centerY = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
        float minX = toScreenX(normalizedMin);
        float maxX = toScreenX(normalizedMax);

        paint.setColor(LINE_COLOR);
        canvas.drawRect(lineLeft(), centerY - lineHeight / 2, lineLeft() + lineWidth(),
                centerY + lineHeight / 2, paint);
        paint.setColor(HIGHLIGHT_COLOR);
        canvas.drawRect(minX, centerY - lineHeight / 2, maxX, centerY + lineHeight / 2, paint);
        canvas.drawCircle(minX, centerY, thumbRadius, paint);
        canvas.drawCircle(maxX, centerY, thumbRadius, paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // The nearer thumb is dragged; when both stand together, the side of the touch decides.
                float toMin = Math.abs(x - toScreenX(normalizedMin));
                float toMax = Math.abs(x - toScreenX(normalizedMax));
                // Example: with thumbs at x 100 and 300, a touch at 150 drags the min; with both
                // at 200, a touch at 190 drags the min and one at 210 drags the max.
                draggingMin = toMin < toMax || (toMin == toMax && x < toScreenX(normalizedMin));
                return true;
            case MotionEvent.ACTION_MOVE:
                moveThumb(x);
                return true;
            case MotionEvent.ACTION_UP:
                // The lift position moves the thumb once more before values are reported, so the
                // listener sees where the finger left.
                moveThumb(x);
                if (listener != null) {
                    listener.onRangeSeekBarValuesChanged(this, getSelectedMinValue(), getSelectedMaxValue());
                }
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    private void moveThumb(float x) {
        double value = toNormalizedX(x);
        if (draggingMin) {
            // Clamping against the other thumb lets the thumbs meet but never cross.
            normalizedMin = Math.min(value, normalizedMax);
        } else {
            normalizedMax = Math.max(value, normalizedMin);
        }
        invalidate();
    }
}
