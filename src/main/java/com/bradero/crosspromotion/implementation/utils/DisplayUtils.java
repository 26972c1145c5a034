/*
 * Reads the default display's width and height through the window manager obtained from
 * ServiceUtils, and returns null whenever no window manager is available.
 */
package com.bradero.crosspromotion.implementation.utils;

import android.content.Context;
import android.graphics.Point;
import android.view.Display;
import android.view.WindowManager;

public class DisplayUtils {
    /**
     * One shared Point is reused by every call, so each returned result is overwritten by the next
     * call's values.
     */
    private static Point size = new Point();

    public static Point getDisplaySize(Context context) {
        Display display = getDisplay(context);
        if (display != null) {
            size.x = display.getWidth();
            size.y = display.getHeight();
            return size;
        }
        return null;
    }

    public static Display getDisplay(Context context) {
        WindowManager windowManager = ServiceUtils.getWindowManager(context);
        if (windowManager != null) {
            return windowManager.getDefaultDisplay();
        }
        return null;
    }
}
