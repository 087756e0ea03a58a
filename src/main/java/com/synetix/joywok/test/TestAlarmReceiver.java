/*
 * Schedules a repeating wake-up alarm that broadcasts a fixed action, and logs when that broadcast
 * arrives. Starting creates the shared PendingIntent once, registers the anonymous receiver for
 * the action and arms the alarm. Stopping unregisters that receiver, cancels the alarm and clears
 * the PendingIntent, so start must come before stop.
 */
package com.synetix.joywok.test;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.SystemClock;

import com.synetix.joywok.util.Lg;

public class TestAlarmReceiver extends BroadcastReceiver
{
    /**
     * Shared by start and stop; stop treats null as nothing to cancel.
     */
    private static PendingIntent mPendingIntent = null;
    private static final String TEST_ALARM_RECEIVE_ACTION = "test.alarm.com.joywok";

    @Override
    public void onReceive(Context context, Intent intent)
    {
        Lg.d("Test Alarm broadcast received...in static registered receiver.");
    }

    private static BroadcastReceiver mTestAlarmReceiver = new BroadcastReceiver()
    {
        @Override public void onReceive(Context context, Intent intent)
        {
            Lg.d("Test Alarm broadcast received...");
        }
    };

    public static void startTestAlarmManager_staticRegister(Context context)
    {
        if (mPendingIntent == null)
        {
            mPendingIntent = PendingIntent.getBroadcast(context, 0, new Intent(TEST_ALARM_RECEIVE_ACTION), 0);
        }

        context.registerReceiver(mTestAlarmReceiver, new IntentFilter(TEST_ALARM_RECEIVE_ACTION));

        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // The first fire comes about 100000 ms (100 s) from now on the elapsed-realtime clock,
        // then roughly every 100 s; the timing is inexact, so the system may batch it, and it
        // wakes the device.
        am.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + 100000,
            100000, mPendingIntent);
    }

    public static void stopTestAlarmManager_staticRegister(Context context)
    {
        if (mPendingIntent == null)
        {
            Lg.d("stopTestAlarmManager/no pending intent...");
            return;
        }

        context.unregisterReceiver(mTestAlarmReceiver);

        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        am.cancel(mPendingIntent);
        // Cleared so a later start builds a fresh PendingIntent and a repeated stop returns early.
        mPendingIntent = null;
    }
}
