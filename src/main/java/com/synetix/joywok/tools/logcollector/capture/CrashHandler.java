/*
 * Installs itself as the process-wide default uncaught-exception handler and remembers the one
 * that was there. When a thread dies, it writes a header (app version, device model, SDK level,
 * thread name) plus the stack trace into a string. It stores that string through LogFileStorage,
 * then passes the exception to the earlier handler. getInstance and then init must run before any
 * crash is caught.
 */
package com.synetix.joywok.tools.logcollector.capture;

import android.content.Context;
import android.os.Build;

import com.synetix.joywok.tools.logcollector.utils.LogCollectorUtility;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Catches an uncaught exception, saves its report in the crash log directory for LogCollector to
 * upload, then hands it on to the handler that was there before.
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {
    private static CrashHandler sInstance;

    private Context mContext;
    private Thread.UncaughtExceptionHandler mDefaultHandler;

    private CrashHandler(Context context) {
        // Keeps the application context so the singleton does not hold an activity.
        mContext = context.getApplicationContext();
    }

    public static synchronized CrashHandler getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new CrashHandler(context);
        }
        return sInstance;
    }

    public void init() {
        // Read before replacing, so the earlier handler is kept for chaining.
        mDefaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(this);
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        StringWriter writer = new StringWriter();
        writer.append("version: ").append(LogCollectorUtility.getVerName(mContext))
                .append("\nmodel: ").append(Build.MODEL)
                .append("\nsdk: ").append(String.valueOf(Build.VERSION.SDK_INT))
                .append("\nthread: ").append(thread.getName()).append('\n');
        ex.printStackTrace(new PrintWriter(writer));
        LogFileStorage.getInstance(mContext).saveLogFile2Internal(writer.toString());
        // Without an earlier handler, the report is saved and the method just returns.
        if (mDefaultHandler != null) {
            mDefaultHandler.uncaughtException(thread, ex);
        }
    }
}
