/*
 * A started service that shows a notification banner as an overlay window along the top of the
 * screen, with an image, a title and a text taken from the start intent. A static map keyed by the
 * application context holds the banner on display. Each new banner removes the previous one first,
 * so only one stays attached, and a delayed task removes each banner after five seconds.
 */
package com.synetix.joywok.push;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.synetix.joywok.R;
import com.synetix.joywok.util.Lg;

import java.util.HashMap;
import java.util.Map;

public class FloatNotifyService extends Service {
    public static final String EXTRA_BITMAP = "bitmap";
    public static final String EXTRA_TITLE = "title";
    public static final String EXTRA_CONTENT = "content";

    /**
     * Static, so the current banner outlives a single start; every key is the application context,
     * so the map holds at most one entry.
     */
    private static Map<Context, View> sWindowViewCache = new HashMap<>();

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service is only started.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent == null) {
            // A start with a null intent shows no banner.
            Lg.e("FloatNotifyService/restart with null intent...");
        } else {
            Bitmap bitmap = intent.getParcelableExtra(EXTRA_BITMAP);
            String title = intent.getStringExtra(EXTRA_TITLE);
            String content = intent.getStringExtra(EXTRA_CONTENT);
            showFloatWindow(bitmap, title, content);
        }
        // The system does not recreate the service after killing it unless new starts are pending.
        return Service.START_NOT_STICKY;
    }

    private void showFloatWindow(Bitmap bitmap, String title, String content) {
        /*确认本次View的类型是系统级的*/
        WindowManager.LayoutParams wmParams = new WindowManager.LayoutParams();
        /*赋值WindowManager&LayoutParam.*/
        final WindowManager mWindowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        wmParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY;
        wmParams.format = PixelFormat.RGBA_8888;
        //设置图片格式，效果为背景透明

        wmParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;

        // Anchored at the top-left at offset 0,0; with full width and content height it spans the
        // top edge.
        wmParams.gravity = Gravity.LEFT | Gravity.TOP;
        wmParams.x = 0;
        wmParams.y = 0;

        //设置悬浮窗口长宽数据
        wmParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        wmParams.height = WindowManager.LayoutParams.WRAP_CONTENT;

        View wView = sWindowViewCache.get(getApplicationContext());
        if (wView != null) {
            // Detach only if the banner is still attached, since the delayed task may already have
            // removed it.
            if (wView.getParent() != null) {
                mWindowManager.removeView(wView);
            }
            sWindowViewCache.remove(getApplicationContext());
        }
        // Inflated with no parent because the window manager, not a view tree, hosts it.
        final View mFloatLayout = View.inflate(this,R.layout.notific_float_layout, null);
        ImageView header = mFloatLayout.findViewById(R.id.header);
        TextView titleTV = mFloatLayout.findViewById(R.id.title);
        TextView contentTV = mFloatLayout.findViewById(R.id.content);
        header.setImageBitmap(bitmap);
        titleTV.setText(title);
        contentTV.setText(content);

        mWindowManager.addView(mFloatLayout, wmParams);
        sWindowViewCache.put(getApplicationContext(),mFloatLayout);

        // Removes the banner after 5000 ms. The cache entry is cleared only if no newer banner has
        // replaced it since.
        mFloatLayout.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (mFloatLayout.getParent() != null) {
                    mWindowManager.removeView(mFloatLayout);
                }
                if (sWindowViewCache.get(getApplicationContext()) == mFloatLayout) {
                    sWindowViewCache.remove(getApplicationContext());
                }
            }
        },5000);
    }
}
