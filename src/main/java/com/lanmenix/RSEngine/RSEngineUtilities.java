package com.lanmenix.RSEngine;

import java.util.concurrent.atomic.AtomicInteger;

public class RSEngineUtilities {

    private static final AtomicInteger sNextViewId = new AtomicInteger(1);

    /**
     * A new view id on each call, counting from 1 and wrapping below 0x01000000, so it is never 0
     * and never one of aapt's 0x7f...... ids.
     */
    public static int generateViewId() {
        for (;;) {
            int result = sNextViewId.get();
            // After 0x00FFFFFF (16777215) the next id is 1 again.
            int next = result + 1 > 0x00FFFFFF ? 1 : result + 1;
            // A retry follows if another thread got there first, so concurrent calls never share
            // an id.
            if (sNextViewId.compareAndSet(result, next)) {
                return result;
            }
        }
    }
}
