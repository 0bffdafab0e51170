package com.ralrara.browser.utils;

import android.util.Log;

import com.ralrara.browser.core.MainActivity;

/**
 * Reports an uncaught error to the analytics provider, then hands it on to the handler that was
 * installed before this one. After destroy() it only hands errors on.
 */
public class ErrorHandler implements Thread.UncaughtExceptionHandler {
    private static final String TAG = ErrorHandler.class.getName();
    private final Thread.UncaughtExceptionHandler previous;
    private MainActivity activity;

    public ErrorHandler(MainActivity activity) {
        MLog.enable(TAG);
        this.activity = activity;
        Thread.UncaughtExceptionHandler old = Thread.getDefaultUncaughtExceptionHandler();
        // A handler replacing an earlier ErrorHandler skips it, so an error is reported once.
        this.previous = old instanceof ErrorHandler ? ((ErrorHandler) old).previous : old;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        if (activity != null) {
            try {
                AnalyticsProvider.getProvider().logError(ex.getClass().getName(),
                        Log.getStackTraceString(ex), activity.getClass().getName());
            } catch (Throwable t) {
                MLog.e(TAG, "Error in reporting uncaught exception: ", t);
            }
        }
        if (previous != null && previous != this) {
            previous.uncaughtException(thread, ex);
        }
    }

    /** Puts the handler from before back as the default, unless a later handler replaced this one. */
    public void destroy() {
        if (Thread.getDefaultUncaughtExceptionHandler() == this) {
            Thread.setDefaultUncaughtExceptionHandler(previous);
        }
        activity = null;
    }
}
