package com.synetix.joywok.contact;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import com.synetix.joywok.LoginActivity;

/**
 * Root layout of the screens that react to the soft keyboard. When the window is resized (the
 * keyboard shows or hides) the listener gets the new and the old size.
 */
public class ResizeLayout extends RelativeLayout {

    private LoginActivity.OnResizeListener mListener;

    public ResizeLayout(Context context) {
        super(context);
    }

    public ResizeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ResizeLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setOnResizeListener(LoginActivity.OnResizeListener listener) {
        mListener = listener;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (mListener != null) {
            mListener.OnResize(w, h, oldw, oldh);
        }
    }
}
