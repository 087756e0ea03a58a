/*
 * Draws, inside the padded area, a full circle in the base colour, then an arc in the progress
 * colour over it starting at the top, then the value with a percent sign centred inside. Every
 * size comes from the smaller padded side, so the ring scales with the view. The setters store
 * their value and call postInvalidate, which schedules onDraw on the UI thread.
 */
package com.synetix.joywok.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * A ring that fills clockwise from the top with the progress (0 to 100), with the percentage in
 * its middle. setProgress may be called from any thread.
 */
public class RoundProgressBar extends View {

    private static final int MAX = 100;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();
    private int cricleColor = 0xFFD1D1D1;
    private int cricleProgressColor = 0xFF269220;
    /**
     * Volatile so a value set from a worker thread is seen by onDraw.
     */
    private volatile int progress = 0;

    public RoundProgressBar(Context context) {
        super(context);
    }

    public RoundProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RoundProgressBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /** Colour of the empty ring. */
    public void setCricleColor(int color) {
        cricleColor = color;
        postInvalidate();
    }

    /** Colour of the filled part of the ring and of the percentage. */
    public void setCricleProgressColor(int color) {
        cricleProgressColor = color;
        postInvalidate();
    }

    public void setProgress(int value) {
        // Values outside 0..100 are clamped; for example, 120 draws a full ring.
        if (value < 0) {
            value = 0;
        }
        if (value > MAX) {
            value = MAX;
        }
        progress = value;
        postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float size = Math.min(getWidth() - getPaddingLeft() - getPaddingRight(),
                getHeight() - getPaddingTop() - getPaddingBottom());
        // Nothing is drawn before layout or when the padding leaves no room.
        if (size <= 0) {
            return;
        }
        float cx = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight()) / 2f;
        float cy = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
        float stroke = Math.max(2f, size / 12f);
        // The stroke is a twelfth of the size, at least 2, and the radius is pulled in by half the
        // stroke so the ring fits: size 120 gives stroke 10, radius 55 and an outer edge at 60.
        float radius = size / 2f - stroke / 2f;

        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(stroke);
        paint.setColor(cricleColor);
        canvas.drawCircle(cx, cy, radius, paint);

        // Read once so the arc and the text show the same value.
        int value = progress;
        paint.setColor(cricleProgressColor);
        oval.set(cx - radius, cy - radius, cx + radius, cy + radius);
        // Start angle -90 is the top, and the sweep is 360 * value / 100, so a value of 25 sweeps
        // 90 degrees clockwise.
        canvas.drawArc(oval, -90, 360f * value / MAX, false, paint);

        paint.setStyle(Paint.Style.FILL);
        paint.setTextSize(size / 4f);
        paint.setTextAlign(Paint.Align.CENTER);
        Paint.FontMetrics fm = paint.getFontMetrics();
        // ascent is negative, so subtracting half of ascent plus descent moves the baseline down
        // far enough to centre the text on cy.
        canvas.drawText(value + "%", cx, cy - (fm.ascent + fm.descent) / 2f, paint);
    }
}
