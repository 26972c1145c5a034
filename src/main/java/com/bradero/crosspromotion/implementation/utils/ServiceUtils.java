/*
 * Fetches typed system services from a context, doing the cast on getSystemService's result so
 * callers need not.
 */
package com.bradero.crosspromotion.implementation.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.view.WindowManager;

public class ServiceUtils {
    public static ActivityManager getActivityManager(Context context) {
        // Calling through a null context throws NullPointerException.
        return (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
    }

    public static WindowManager getWindowManager(Context context) {
        return (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
    }
}
