/*
 * Shows a drawable through the image matrix, built as fitMatrix followed by userMatrix. resetZoom
 * computes the fit and clears the user part whenever the drawable or the size changes. Pinch,
 * double tap and drag edit userMatrix through zoomBy or a translate. After each edit, keepInside
 * shifts userMatrix so the picture covers the view or sits centred, and apply pushes the combined
 * matrix to the view. zoom mirrors the scale held in userMatrix and stays between 1 and MAX_ZOOM.
 * canScrollHorizontally reads the on-screen bounds so a parent that asks can tell whether a drag
 * should move the picture instead.
 */
package com.synetix.joywok.thirdpart;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * An ImageView that shows its picture fitted and centred, and lets the user zoom it with two
 * fingers or a double tap and move it around while zoomed. A single tap counts as a click.
 * While the picture is zoomed and can still move sideways, a surrounding pager does not page.
 */
public class TouchImageView extends ImageView {

    /**
     * Largest zoom relative to the fitted size; zoomBy clamps to it.
     */
    private static final float MAX_ZOOM = 4f;
    /**
     * Factor a double tap applies from zoom 1; a double tap while zoomed goes back to zoom 1
     * instead.
     */
    private static final float DOUBLE_TAP_ZOOM = 2f;

    /** Fits the picture into the view (zoom 1). */
    private final Matrix fitMatrix = new Matrix();
    /** Zoom and move on top of fitMatrix. */
    private final Matrix userMatrix = new Matrix();
    /**
     * Scratch matrix reused by apply and pictureBounds to hold fitMatrix then userMatrix, so no
     * matrix is allocated per touch event.
     */
    private final Matrix drawMatrix = new Matrix();
    /**
     * Scratch rectangle filled by pictureBounds for keepInside and canScrollHorizontally.
     */
    private final RectF bounds = new RectF();
    /**
     * Product of all factors posted to userMatrix since the last reset, kept so the scale never
     * has to be read back from the matrix.
     */
    private float zoom = 1f;

    private ScaleGestureDetector scaleDetector;
    private GestureDetector gestureDetector;

    public TouchImageView(Context context) {
        super(context);
        init(context);
    }

    public TouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public TouchImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        // MATRIX scale type makes the view draw with the matrix that apply sets.
        super.setScaleType(ScaleType.MATRIX);
        setClickable(true);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // The factor is the change since the last callback, so successive calls multiply
                // into zoom, and the focus point stays fixed on screen.
                zoomBy(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                return true;
            }
        });
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                // A single tap is confirmed only after the double-tap timeout, so a double tap
                // does not also click.
                return performClick();
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                if (zoom > 1f) {
                    // From any zoom above 1, the factor 1/zoom brings zoom back to exactly 1; for
                    // example, zoom 3 gets a factor of 1/3. keepInside then recentres any leftover
                    // translation.
                    zoomBy(1f / zoom, e.getX(), e.getY());
                } else {
                    zoomBy(DOUBLE_TAP_ZOOM, e.getX(), e.getY());
                }
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                // Pans only when zoomed and not in the middle of a pinch, so a two-finger gesture
                // does not also drag the picture.
                if (zoom > 1f && !scaleDetector.isInProgress()) {
                    // distanceX and distanceY are the old position minus the new one, so they are
                    // negated to make the picture follow the finger.
                    userMatrix.postTranslate(-distanceX, -distanceY);
                    keepInside();
                    apply();
                }
                return true;
            }
        });
        resetZoom();
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        resetZoom();
    }

    @Override
    public void setImageResource(int resId) {
        super.setImageResource(resId);
        resetZoom();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        resetZoom();
    }

    /** Back to the fitted, centred picture. */
    private void resetZoom() {
        if (userMatrix == null) {
            // called from the super constructor, before the fields exist
            return;
        }
        zoom = 1f;
        userMatrix.reset();
        fitMatrix.reset();
        Drawable d = getDrawable();
        int vw = getWidth() - getPaddingLeft() - getPaddingRight();
        int vh = getHeight() - getPaddingTop() - getPaddingBottom();
        // Before layout the size is 0, and drawables without an intrinsic size report -1, so in
        // those cases fitMatrix stays identity.
        if (d != null && vw > 0 && vh > 0 && d.getIntrinsicWidth() > 0 && d.getIntrinsicHeight() > 0) {
            float dw = d.getIntrinsicWidth();
            float dh = d.getIntrinsicHeight();
            // Example: a 200x100 drawable in a 400x400 content area gives s = min(2, 4) = 2, so
            // the picture is 400x200 and is shifted down by paddingTop + 100 to centre it.
            float s = Math.min(vw / dw, vh / dh);
            fitMatrix.postScale(s, s);
            fitMatrix.postTranslate(getPaddingLeft() + (vw - dw * s) / 2f, getPaddingTop() + (vh - dh * s) / 2f);
        }
        // Applied even when no fit is possible, so a matrix left over from the previous drawable
        // is cleared.
        apply();
    }

    private void zoomBy(float factor, float focusX, float focusY) {
        float target = zoom * factor;
        // Example: zoom 3 with factor 2 targets 6, so the factor becomes 4/3 and zoom lands on 4.
        // Zoom 1.5 with factor 0.5 targets 0.75, so the factor becomes 1/1.5 and zoom lands on 1.
        if (target < 1f) {
            factor = 1f / zoom;
        } else if (target > MAX_ZOOM) {
            factor = MAX_ZOOM / zoom;
        }
        zoom *= factor;
        userMatrix.postScale(factor, factor, focusX, focusY);
        keepInside();
        apply();
    }

    /** The picture's rectangle on screen with the current zoom. */
    private boolean pictureBounds(RectF out) {
        Drawable d = getDrawable();
        if (d == null) {
            return false;
        }
        // Maps the drawable's own rectangle through the same fit-then-user product that apply
        // draws; it returns false only when there is no drawable.
        out.set(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
        drawMatrix.set(fitMatrix);
        drawMatrix.postConcat(userMatrix);
        drawMatrix.mapRect(out);
        return true;
    }

    /** Keeps the zoomed picture over the view: centred when smaller, no gaps at the edges. */
    private void keepInside() {
        if (!pictureBounds(bounds)) {
            return;
        }
        float vw = getWidth();
        float vh = getHeight();
        float dx = 0;
        float dy = 0;
        // Per axis, a picture no wider than the view is centred and a wider one is pulled until
        // its edge meets the view edge. Example: in a 400-wide view, bounds 50..850 give dx = -50,
        // while bounds 0..300 give dx = (400 - 300) / 2 - 0 = 50.
        if (bounds.width() <= vw) {
            dx = (vw - bounds.width()) / 2f - bounds.left;
        } else if (bounds.left > 0) {
            dx = -bounds.left;
        } else if (bounds.right < vw) {
            dx = vw - bounds.right;
        }
        if (bounds.height() <= vh) {
            dy = (vh - bounds.height()) / 2f - bounds.top;
        } else if (bounds.top > 0) {
            dy = -bounds.top;
        } else if (bounds.bottom < vh) {
            dy = vh - bounds.bottom;
        }
        // Posted last, so it corrects the combined result of the scale or drag just made.
        userMatrix.postTranslate(dx, dy);
    }

    private void apply() {
        drawMatrix.set(fitMatrix);
        drawMatrix.postConcat(userMatrix);
        setImageMatrix(drawMatrix);
    }

    @Override
    public boolean canScrollHorizontally(int direction) {
        // At zoom 1 the picture fits, so this always answers false and leaves the drag to the
        // parent.
        if (zoom <= 1f || !pictureBounds(bounds)) {
            return false;
        }
        if (direction < 0) {
            // The half-pixel tolerance keeps float rounding at an aligned edge from counting as
            // room left; a negative direction asks about the left edge.
            return bounds.left < -0.5f;
        }
        return bounds.right > getWidth() + 0.5f;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        scaleDetector.onTouchEvent(event);
        gestureDetector.onTouchEvent(event);
        // Returns true so the view keeps getting the whole gesture; the scale detector runs first
        // so isInProgress is current when onScroll checks it.
        return true;
    }
}
