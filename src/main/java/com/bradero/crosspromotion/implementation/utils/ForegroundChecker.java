/*
 * Checks, from a Timer task scheduled with delayMillis, whether the application's process is in
 * the foreground, and posts SUSPEND_RESUME_NOTIFICATION with Boolean.TRUE or Boolean.FALSE only
 * when that state changes. start records the current state as a baseline and creates the timer,
 * whose task compares each new reading with it. stop, suspend and resume act on that timer and do
 * nothing while none exists. The context is held weakly, and once it is gone the task stops the
 * checker itself.
 */
package com.bradero.crosspromotion.implementation.utils;

import android.app.ActivityManager;
import android.content.Context;

import com.bradero.crosspromotion.implementation.Notifications;
import com.bradero.crosspromotion.implementation.timers.Timer;
import com.bradero.crosspromotion.implementation.utils.observing.NotificationService;

import java.lang.ref.WeakReference;
import java.util.List;

public class ForegroundChecker {
    private WeakReference<Context> contextRef;
    private long delayMillis;
    private boolean runsInForeground;
    private Timer timer;

    public ForegroundChecker(Context context, long delayMillis) {
        if (context == null) {
            throw new NullPointerException("context is null");
        }
        this.delayMillis = delayMillis;
        // Only the application context is kept, and only weakly, so the checker does not keep it
        // reachable; getContext returns null once it is collected.
        this.contextRef = new WeakReference<>(context.getApplicationContext());
    }

    public synchronized void start() {
        Context context = getContext();
        if (context == null) {
            Log.w("Unable to start foreground checker: context is lost");
            return;
        }
        Debug.assertNull(this.timer, "timer");
        if (this.timer == null) {
            // The baseline is taken before scheduling, so the task posts only later transitions
            // and not the state found at start.
            this.runsInForeground = isAppOnForeground(context.getApplicationContext());
            this.timer = new Timer(this.delayMillis, createTarget(), true, null, true);
            this.timer.schedule();
            Log.d("Foreground checker started");
        } else {
            Log.w("Foreground checker already started");
        }
    }

    public synchronized void stop() {
        if (this.timer != null) {
            Log.d("Foreground checker stopped");
            this.timer.cancel();
            // Clearing the field lets a later start create a fresh timer after a stop.
            this.timer = null;
        }
    }

    public synchronized void suspend() {
        if (this.timer != null) {
            Log.d("Foreground checker suspended");
            this.timer.suspend();
        }
    }

    public synchronized void resume() {
        if (this.timer != null) {
            Log.d("Foreground checker resumed");
            this.timer.resume();
        }
    }

    private Runnable createTarget() {
        return new Runnable() {
            @Override
            public void run() {
                Context context = ForegroundChecker.this.getContext();
                if (context != null) {
                    boolean isAppOnForeground = ForegroundChecker.this.isAppOnForeground(context);
                    // XOR is true only when the stored and new states differ; for example, stored
                    // true and now false gives true, so the field becomes false and Boolean.FALSE
                    // is posted.
                    if (ForegroundChecker.this.runsInForeground ^ isAppOnForeground) {
                        ForegroundChecker.this.runsInForeground = isAppOnForeground;
                        ForegroundChecker.this.notifyChange(ForegroundChecker.this.runsInForeground);
                        return;
                    }
                    return;
                }
                Log.w("Stop foreground checker: context is lost");
                // With the context gone no check is possible, so the task cancels its own timer
                // through stop.
                ForegroundChecker.this.stop();
            }
        };
    }

    private void notifyChange(boolean runsInForeground) {
        Boolean param = runsInForeground ? Boolean.TRUE : Boolean.FALSE;
        NotificationService.instance().postNotification(Notifications.SUSPEND_RESUME_NOTIFICATION, param);
    }

    private boolean isAppOnForeground(Context context) {
        try {
            ActivityManager activityManager = ServiceUtils.getActivityManager(context);
            if (activityManager != null) {
                List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();
                if (appProcesses != null) {
                    String pkg = context.getPackageName();
                    for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
                        // Only a process whose name equals the package name and whose importance
                        // is IMPORTANCE_FOREGROUND counts, so processes running under a different
                        // name are never matched.
                        if (appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND && appProcess.processName.equals(pkg)) {
                            return true;
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Any failure while querying is logged and reported as background.
            Log.logException(e, "Unable to detect application foreground state");
        }
        return false;
    }

    private Context getContext() {
        WeakReference<Context> weakReference = this.contextRef;
        if (weakReference != null) {
            return weakReference.get();
        }
        return null;
    }
}
