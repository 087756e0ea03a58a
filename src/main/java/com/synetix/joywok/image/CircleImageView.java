/*
 * Crops by clipping the canvas to a circular path before the normal image drawing runs.
 * Centre-crop scaling makes the picture fill the padded area before the corners are cut away.
 */
package com.synetix.joywok.image;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An ImageView that shows its picture cropped to the largest circle that fits in the view
 * (used for round avatars).
 */
public class CircleImageView extends ImageView {

    /**
     * Reused on every draw so onDraw does not allocate; it is reset before each use.
     */
    private final Path circle = new Path();

    public CircleImageView(Context context) {
        super(context);
        init();
    }

    public CircleImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public CircleImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        setScaleType(ScaleType.CENTER_CROP);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // This is the content area inside the padding. The circle is centred there with a radius
        // of half the shorter side, e.g. content of 100 by 60 gives radius 30.
        float w = getWidth() - getPaddingLeft() - getPaddingRight();
        float h = getHeight() - getPaddingTop() - getPaddingBottom();
        // If nothing is left after padding, nothing is drawn, not even the picture.
        if (w <= 0 || h <= 0) {
            return;
        }
        circle.reset();
        circle.addCircle(getPaddingLeft() + w / 2f, getPaddingTop() + h / 2f, Math.min(w, h) / 2f, Path.Direction.CW);
        // Restoring to the saved count removes the clip, so later drawing on the same canvas is
        // not cut to the circle.
        int save = canvas.save();
        canvas.clipPath(circle);
        super.onDraw(canvas);
        canvas.restoreToCount(save);
    }
}
