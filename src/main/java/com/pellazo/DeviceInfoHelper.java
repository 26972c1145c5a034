/*
 * Reports the screen resolution, OS release, language and a tablet flag. Display data is read
 * through the activity set in CrossPromoHelper. Each method catches any exception and returns a
 * default instead: an empty string, "en" or 0.
 */
package com.pellazo;

import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Display;

import java.util.Locale;

public class DeviceInfoHelper {

    public static String getScreenResolution() {
        String resolution = "";
        try {
            // If no activity has been set, the NullPointerException is caught and the empty string
            // is returned.
            Display display = CrossPromoHelper.getCurrentActivity().getWindowManager().getDefaultDisplay();
            DisplayMetrics metrics = new DisplayMetrics();
            display.getMetrics(metrics);
            int width = metrics.widthPixels;
            int height = metrics.heightPixels;
            // For example, 1080 by 1920 pixels gives "1080x1920".
            resolution = width + "x" + height;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return resolution;
    }

    public static String getDeviceOS() {
        String osVersion = "";
        try {
            osVersion = Build.VERSION.RELEASE;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return osVersion;
    }

    public static String getSystemLocale() {
        String lang = "en";
        try {
            lang = Locale.getDefault().getLanguage();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return lang;
    }

    /**
     * Returns 1 for a diagonal of 7 inches or more, otherwise 0.
     */
    public static float isTablet() {
        float res = 0;
        try {
            Display display = CrossPromoHelper.getCurrentActivity().getWindowManager().getDefaultDisplay();
            DisplayMetrics displayMetrics = new DisplayMetrics();
            display.getMetrics(displayMetrics);
            // Pixels divided by dots per inch gives inches. For 1080x1920 at 480 dpi, this is 2.25
            // and 4, giving a diagonal of about 4.59, so the result is 0.
            double x = (double)displayMetrics.widthPixels/displayMetrics.densityDpi;
            double y = (double)displayMetrics.heightPixels/displayMetrics.densityDpi;
            double diagonalInches = Math.sqrt(x*x + y*y);
            if (diagonalInches >= 7)
            {
                res = 1;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return res;
    }
}
