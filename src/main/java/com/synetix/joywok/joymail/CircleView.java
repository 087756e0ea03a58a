package com.synetix.joywok.joymail;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

/**
 * A text view drawn as a filled circle: setBackgroundColor sets the circle's colour, and the
 * text (a mail tag's first letter) sits in its middle.
 */
public class CircleView extends TextView {

    private final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int circleColor = 0xFF999999;

    public CircleView(Context context) {
        super(context);
        init();
    }

    public CircleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public CircleView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        setGravity(Gravity.CENTER);
        fill.setStyle(Paint.Style.FILL);
    }

    @Override
    public void setBackgroundColor(int color) {
        circleColor = color;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float w = getWidth();
        float h = getHeight();
        fill.setColor(circleColor);
        canvas.drawCircle(w / 2f, h / 2f, Math.min(w, h) / 2f, fill);
        super.onDraw(canvas);
    }
}
