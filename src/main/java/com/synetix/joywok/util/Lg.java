/*
 * Thin wrappers over android.util.Log that all use one fixed tag, plus a simple elapsed-time
 * helper.
 */
package com.synetix.joywok.util;

import android.util.Log;

import com.synetix.joywok.cfg.Config;

import java.util.Date;

public class Lg
{
    private static final String TAG = "joywok_test";

    public static void d(String str)
    {
        // Debug output is gated by a config flag, while info, warning and error always log.
        if (Config.PRINT_NORMAL_DEBUG_LOG)
        {
            Log.d(TAG, str);
        }
    }

    public static void i(String str)
    {
        Log.i(TAG, str);
    }

    public static void w(String str)
    {
        Log.w(TAG, str);
    }

    public static void e(String str)
    {
        Log.e(TAG, str);
    }

    private static long mTime;

    /**
     * 0 and 1 act as markers: 0 stores now as the start, and 1 measures from that start and clears
     * it; for example, printTime(0) at 5000 ms and then printTime(1) at 5300 ms logs and returns
     * 300.
     */
    public static long printTime(long startTime)
    {
        if (startTime == 1)
        {
            startTime = mTime;
            mTime = 0;
        }

        Date date = new Date();
        Long time = date.getTime();
        long l = time - startTime;
        String str = "" + l;
        i("TIME--1-->" + str);
        if (startTime == 0)
        {
            mTime = time;
        }

        return l;
    }
}
