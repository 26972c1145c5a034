package com.evsavio.android.util;

public class PeriodicTask {

    /**
     * True when more than interval has passed from since to now (all in the same clock's units).
     */
    public static boolean timeHasElapsed(long now, long since, long interval) {
        // Strictly greater: now 1000, since 0 and interval 1000 gives false.
        return now - since > interval;
    }
}
