/*
 * Stacks two full-size children: a zoom view that draws the bitmap through a matrix, and a veil
 * view drawn on top of it. Both derive the frame from their own size with the same frameRect
 * helper, so the clear square and the crop area match. Setting a bitmap, or a size change, resets
 * the matrix to the smallest covering scale. After that, each pinch or drag changes the matrix,
 * and coverFrame pulls the picture back over the frame.
 */
package com.synetix.joywok.image.clip;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

/**
 * The crop area of the image clipper: the picture, which the user moves and zooms, under a dark
 * veil with a clear square frame in the middle. clip() returns the part of the picture inside the
 * frame. The picture can never be moved or shrunk so far that the frame shows anything else.
 */
public class ClipImageLayout extends RelativeLayout {

    /** Space between the frame and the left and right edges, in dp. */
    private static final int FRAME_MARGIN_DP = 20;
    /**
     * The upper limit is a multiple of minScale, not of the bitmap's own size.
     */
    private static final float MAX_ZOOM = 4f;

    private final ClipZoomView zoomView;
    private final FrameView frameView;
    private int frameMargin;

    public ClipImageLayout(Context context) {
        this(context, null);
    }

    public ClipImageLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The margin is converted from dp to pixels once, so the frame size depends on screen
        // density.
        frameMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, FRAME_MARGIN_DP,
                getResources().getDisplayMetrics());
        zoomView = new ClipZoomView(context);
        frameView = new FrameView(context);
        LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        addView(zoomView, lp);
        // Added second, so it draws above the picture. As a plain non-clickable view it does not
        // consume touches, so they reach the zoom view below.
        addView(frameView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setImageBitmap(Bitmap bitmap) {
        zoomView.setImageBitmap(bitmap);
    }

    /** The part of the picture inside the frame, at the size the frame has on screen. */
    public Bitmap clip() {
        RectF frame = frameRect(zoomView.getWidth(), zoomView.getHeight());
        // The side is truncated to whole pixels and kept at least 1, so createBitmap never gets
        // zero before layout.
        int side = Math.max(1, (int) frame.width());
        Bitmap out = Bitmap.createBitmap(side, side, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(out);
        // Shifting by the frame's top-left corner puts the frame area at the bitmap origin, and
        // whatever lies outside falls off the bitmap. E.g. a frame at (20, 170) with side 360
        // copies view pixels 20 to 380 by 170 to 530. The veil and border are not in the output.
        canvas.translate(-frame.left, -frame.top);
        zoomView.draw(canvas);
        return out;
    }

    /** The square frame for a view of the given size. */
    private RectF frameRect(int width, int height) {
        // The frame is the largest square that keeps both side margins and fits the height. E.g.
        // width 400, height 700 and a 20 px margin give side 360, left 20 and top 170.
        float side = Math.min(width - 2 * frameMargin, height);
        // If the view is narrower than the two margins, the margins are dropped. E.g. width 30
        // with a 20 px margin gives -10, so the side becomes min(30, height).
        if (side < 0) {
            side = Math.min(width, height);
        }
        float left = (width - side) / 2f;
        float top = (height - side) / 2f;
        return new RectF(left, top, left + side, top + side);
    }

    /** The dark veil with the clear square and its white border. */
    private class FrameView extends View {

        private final Paint veil = new Paint();
        private final Paint border = new Paint(Paint.ANTI_ALIAS_FLAG);

        FrameView(Context context) {
            super(context);
            // The alpha in the top byte makes the veil translucent, so the picture shows through
            // dimmed.
            veil.setColor(0xAA000000);
            border.setColor(Color.WHITE);
            border.setStyle(Paint.Style.STROKE);
            border.setStrokeWidth(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1,
                    getResources().getDisplayMetrics()));
        }

        @Override
        protected void onDraw(Canvas canvas) {
            int w = getWidth();
            int h = getHeight();
            RectF f = frameRect(w, h);
            // Four rectangles surround the frame without overlapping, so no strip is darkened
            // twice. The top and bottom ones span the full width, and the side ones only the
            // frame's height.
            canvas.drawRect(0, 0, w, f.top, veil);
            canvas.drawRect(0, f.bottom, w, h, veil);
            canvas.drawRect(0, f.top, f.left, f.bottom, veil);
            canvas.drawRect(f.right, f.top, w, f.bottom, veil);
            canvas.drawRect(f, border);
        }
    }

    /** The picture: starts covering the frame, then follows drags and pinches. */
    private class ClipZoomView extends ImageView {

        private final Matrix matrix = new Matrix();
        private final RectF bounds = new RectF();
        /**
         * This is the scale at which the picture just covers the frame. fit sets it, and pinches
         * use it as the lower bound.
         */
        private float minScale = 1f;
        private final ScaleGestureDetector scaleDetector;
        private final GestureDetector gestureDetector;

        ClipZoomView(Context context) {
            super(context);
            setScaleType(ScaleType.MATRIX);
            scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
                @Override
                public boolean onScale(ScaleGestureDetector detector) {
                    // Clamps the pinch so the resulting scale stays between minScale and MAX_ZOOM
                    // times it. E.g. with current 2, minScale 1 and factor 3, the scale would be
                    // 6, so the factor becomes 4 / 2 = 2.
                    float current = currentScale();
                    float factor = detector.getScaleFactor();
                    if (current * factor < minScale) {
                        factor = minScale / current;
                    } else if (current * factor > minScale * MAX_ZOOM) {
                        factor = minScale * MAX_ZOOM / current;
                    }
                    // Scaling about the fingers' focus point can move an edge inside the frame,
                    // and coverFrame corrects that.
                    matrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
                    coverFrame();
                    return true;
                }
            });
            gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
                @Override
                public boolean onDown(MotionEvent e) {
                    return true;
                }

                @Override
                public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
                    // The detector reports distance as the previous position minus the current
                    // one, so negating it moves the picture with the finger.
                    matrix.postTranslate(-dx, -dy);
                    coverFrame();
                    return true;
                }
            });
        }

        @Override
        public void setImageBitmap(Bitmap bm) {
            super.setImageBitmap(bm);
            fit();
        }

        @Override
        protected void onSizeChanged(int w, int h, int oldw, int oldh) {
            super.onSizeChanged(w, h, oldw, oldh);
            // Fitting runs both when the bitmap arrives and when the size becomes known, because
            // fit needs both and returns early until it has them.
            fit();
        }

        private float currentScale() {
            float[] values = new float[9];
            matrix.getValues(values);
            // The matrix only ever gets scales and translations, so the x scale stands for both
            // axes.
            return values[Matrix.MSCALE_X];
        }

        /** Smallest zoom at which the picture covers the frame, centred on the frame. */
        private void fit() {
            Drawable d = getDrawable();
            if (d == null || getWidth() == 0 || getHeight() == 0
                    || d.getIntrinsicWidth() <= 0 || d.getIntrinsicHeight() <= 0) {
                return;
            }
            RectF frame = frameRect(getWidth(), getHeight());
            float dw = d.getIntrinsicWidth();
            float dh = d.getIntrinsicHeight();
            // The larger ratio is taken so both sides reach the frame. E.g. a 1000 by 500 bitmap
            // with a 360 frame gives max(0.36, 0.72) = 0.72, which makes the picture 720 by 360.
            minScale = Math.max(frame.width() / dw, frame.height() / dh);
            matrix.reset();
            matrix.postScale(minScale, minScale);
            // Centres the scaled picture on the frame, so any excess is split evenly on both
            // sides.
            matrix.postTranslate(frame.centerX() - dw * minScale / 2f, frame.centerY() - dh * minScale / 2f);
            setImageMatrix(matrix);
        }

        /** Moves the picture back so that it covers the whole frame. */
        private void coverFrame() {
            Drawable d = getDrawable();
            if (d == null) {
                return;
            }
            RectF frame = frameRect(getWidth(), getHeight());
            // Maps the bitmap's own rectangle through the matrix to find where it sits on screen
            // now.
            bounds.set(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
            matrix.mapRect(bounds);
            float dx = 0;
            float dy = 0;
            // A gap on one side is closed by shifting the picture towards that side. While the
            // scale stays at or above minScale, the picture is at least as large as the frame, so
            // only one side of an axis can show a gap.
            if (bounds.left > frame.left) {
                dx = frame.left - bounds.left;
            } else if (bounds.right < frame.right) {
                dx = frame.right - bounds.right;
            }
            if (bounds.top > frame.top) {
                dy = frame.top - bounds.top;
            } else if (bounds.bottom < frame.bottom) {
                dy = frame.bottom - bounds.bottom;
            }
            matrix.postTranslate(dx, dy);
            setImageMatrix(matrix);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            scaleDetector.onTouchEvent(event);
            // Drags are skipped during a pinch, so the two gestures never both move the matrix on
            // the same events.
            if (!scaleDetector.isInProgress()) {
                gestureDetector.onTouchEvent(event);
            }
            // Always returns true, so the view keeps receiving the rest of each gesture.
            return true;
        }
    }
}
