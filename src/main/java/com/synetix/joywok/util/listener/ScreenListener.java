/*
 * Registers a receiver for screen-on, screen-off and user-present broadcasts on the given context
 * and forwards each one to a single listener. begin reads the current screen state into the static
 * flag, sets the listener and registers the receiver; end unregisters it. Because isScreenOn is
 * static, every instance reads and writes the same flag.
 */
package com.synetix.joywok.util.listener;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.PowerManager;

/**
 * Tells its listener when the screen goes on or off and when the user unlocks. isScreenOn holds
 * the state before the current callback, and changes once the listener has run.
 */
public class ScreenListener {
    /**
     * Shared by all instances; begin seeds it from PowerManager.
     */
    public static boolean isScreenOn = true;

    private Context mContext;
    private ScreenStateListener mListener;
    private ScreenBroadcastReceiver mReceiver;

    public interface ScreenStateListener {
        void onScreenOn();

        void onScreenOff();

        void onUserPresent();
    }

    public ScreenListener(Context context) {
        mContext = context;
    }

    public void begin(ScreenStateListener listener) {
        mListener = listener;
        PowerManager pm = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);
        // Seeded here so the flag is right before the first broadcast arrives.
        isScreenOn = pm.isScreenOn();
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_USER_PRESENT);
        // A second begin drops the old receiver first, so one instance never has two registered.
        if (mReceiver != null) {
            mContext.unregisterReceiver(mReceiver);
        }
        mReceiver = new ScreenBroadcastReceiver();
        mContext.registerReceiver(mReceiver, filter);
    }

    public void end() {
        if (mReceiver != null) {
            mContext.unregisterReceiver(mReceiver);
            // Cleared so a second end does not unregister again.
            mReceiver = null;
        }
    }

    private class ScreenBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Intent.ACTION_SCREEN_ON.equals(action)) {
                // The listener runs before the flag changes, so inside onScreenOn isScreenOn still
                // holds the old state.
                mListener.onScreenOn();
                isScreenOn = true;
            } else if (Intent.ACTION_SCREEN_OFF.equals(action)) {
                mListener.onScreenOff();
                isScreenOn = false;
            } else if (Intent.ACTION_USER_PRESENT.equals(action)) {
                // Unlocking does not touch the flag.
                mListener.onUserPresent();
            }
        }
    }
}
