/*
 * Runs work on one shared background thread and checks that a caller is on the main looper.
 */
package com.evsavio.android.util;

import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class ThreadUtils {

    /**
     * One daemon worker, so background tasks run in the order they were given.
     */
    private static final ExecutorService backgroundExecutor = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable runnable) {
            Thread thread;

            thread = new Thread(runnable, "ThreadUtils-background");
            // Daemon, so the idle worker does not keep the JVM from exiting.
            thread.setDaemon(true);
            return thread;
        }
    });

    public static void runOnBackgroundThread(Runnable runnable) {
        // Tasks run one at a time, so a task that blocks delays every later one; the private
        // executor is never shut down.
        backgroundExecutor.execute(runnable);
    }

    public static void assertExecutingOnMainThread() {
        // Any thread whose looper is not the main one throws, including a thread with no looper,
        // where myLooper is null.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new IllegalStateException("Must be called on the main thread");
        }
    }
}
