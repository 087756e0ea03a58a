/*
 * Stand-in for the AppRTC demo classes, which no registry serves: only the members this app
 * calls. Logs an uncaught exception with the call screen's name, then hands it on to the
 * handler that was in place before.
 */
package org.appspot.apprtc;

import android.app.Activity;
import android.util.Log;

public class UnhandledExceptionHandler implements Thread.UncaughtExceptionHandler {
    private static final String TAG = "UnhandledException";
    private final String screen;
    private final Thread.UncaughtExceptionHandler previous;

    public UnhandledExceptionHandler(Activity activity) {
        this.screen = activity.getClass().getSimpleName();
        this.previous = Thread.getDefaultUncaughtExceptionHandler();
    }

    @Override
    public void uncaughtException(Thread thread, Throwable e) {
        Log.e(TAG, "uncaught exception in " + screen, e);
        if (previous != null) {
            previous.uncaughtException(thread, e);
        }
    }
}
