package com.evsavio.android.util;

import android.util.Log;

/**
 * Runs runWithErrors and logs anything it throws under the given tag instead of passing it on.
 */
public abstract class ExceptionLoggingRunnable implements Runnable {

    private final String tag;

    public ExceptionLoggingRunnable(String tag) {
        this.tag = tag;
    }

    public abstract void runWithErrors() throws Exception;

    /**
     * run is final, so subclasses cannot skip the logging.
     */
    @Override
    public final void run() {
        try {
            runWithErrors();
        } catch (Exception e) {
            Log.e(tag, "Error in background task", e);
        }
    }
}
