/*
 * Receives Xiaomi push callbacks and hands arrived and clicked notification messages to
 * PushMessageHandler. Pass-through messages are ignored, and command and registration results are
 * only logged.
 */
package com.synetix.joywok.push;

import android.content.Context;

import com.synetix.joywok.dao.Preferences;
import com.synetix.joywok.util.DeviceUtil;
import com.synetix.joywok.util.Lg;
import com.synetix.joywok.util.listener.ScreenListener;
import com.xiaomi.mipush.sdk.MiPushCommandMessage;
import com.xiaomi.mipush.sdk.MiPushMessage;
import com.xiaomi.mipush.sdk.PushMessageReceiver;

public class MyMiPushMessageReceiver extends PushMessageReceiver {

    @Override
    public void onNotificationMessageArrived(Context context, MiPushMessage message) {
        Lg.d("MyMiPushMessageReceiver/onNotificationMessageArrived/" + message);
        Lg.d("--->" + DeviceUtil.isRunningForeground(context) + "###" + ScreenListener.isScreenOn);
        // On arrival, the handler runs only when the app is in the background or the screen is
        // off; a visible foreground app gets nothing here.
        if (!DeviceUtil.isRunningForeground(context) || !ScreenListener.isScreenOn) {
            // Vibration is on by default when the preference has never been set.
            if (Preferences.getBoolean(Preferences.KEY.VIBRATE,true)) {
                DeviceUtil.vibrate(context,300l);
            }
            // Arrival calls pass mode 1, and clicks pass mode 2.
            new PushMessageHandler(context, message, 1).handleMessage();
            //添加wakelock
            DeviceUtil.acquireWakeLock(context, 3000L);
        }
    }

    @Override
    public void onNotificationMessageClicked(Context context, MiPushMessage message) {
        Lg.d("MyMiPushMessageReceiver/onNotificationMessageClicked/" + message);
        // Clicks are handled whatever the foreground or screen state.
        new PushMessageHandler(context, message, 2).handleMessage();
    }

    @Override
    public void onReceivePassThroughMessage(Context context, MiPushMessage message) {
    }

    @Override
    public void onCommandResult(Context context, MiPushCommandMessage message) {
        Lg.d("MyMiPushMessageReceiver/onCommandResult/" + message);
    }

    @Override
    public void onReceiveRegisterResult(Context context, MiPushCommandMessage message) {
        Lg.d("MyMiPushMessageReceiver/onReceiveRegisterResult/" + message);
    }

}
