package com.bradero.crosspromotion.implementation.timers;

import java.util.TimerTask;

/**
 * Runs a target after a delay, once or every delay, on a thread of its own (a java.util.Timer
 * named name, or unnamed when name is null). Suspend stops the runs until resume schedules them
 * again with the full delay; cancel ends them.
 */
public class Timer {
    private final long delayMillis;
    private final Runnable target;
    private final boolean repeats;
    private final String name;
    private final boolean daemon;
    private java.util.Timer timer;
    private boolean suspended;

    public Timer(long delayMillis, Runnable target, boolean repeats, String name, boolean daemon) {
        this.delayMillis = delayMillis;
        this.target = target;
        this.repeats = repeats;
        this.name = name;
        this.daemon = daemon;
    }

    public synchronized void schedule() {
        stop();
        suspended = false;
        // A fresh java.util.Timer each time, since a cancelled one cannot take new tasks. stop()
        // above has already ended any earlier one.
        final java.util.Timer thread = name != null ? new java.util.Timer(name, daemon) : new java.util.Timer(daemon);
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                // A one-shot run clears timer only if no later schedule has replaced it. Suspend
                // then finds nothing to stop, and resume does not run it again.
                if (!repeats) {
                    synchronized (Timer.this) {
                        if (timer == thread) {
                            timer = null;
                        }
                    }
                    // Cancelling from inside the run lets this thread end once target returns.
                    thread.cancel();
                }
                target.run();
            }
        };
        if (repeats) {
            // Fixed delay: each run comes delayMillis after the previous run started.
            thread.schedule(task, delayMillis, delayMillis);
        } else {
            thread.schedule(task, delayMillis);
        }
        timer = thread;
    }

    public synchronized void cancel() {
        stop();
        suspended = false;
    }

    public synchronized void suspend() {
        if (timer != null) {
            stop();
            suspended = true;
        }
    }

    public synchronized void resume() {
        if (suspended) {
            schedule();
        }
    }

    private void stop() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }
}
