package com.evsavio.android.app;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;

public class ActivityUtils
{
    /**
     * Adds a full screen background view to @a activity, as used behind a notification dialog.
     * If @a screenCaptureImagePathExtra is not NULL and the corresponding intent extra is
     * present in @a activity's launch intent, the extra must specify a path to a screen
     * capture image file; the image is shown only if its dimensions match the display's.
     * Otherwise, if @a fallbackColorExtra is not NULL and present in the launch intent, a view
     * of that color is shown instead. Unless the fallback color was used, a view of the color
     * given by @a dimmerColorExtra is added on top when that color is not 0.
     */
    public static void addNotificationBackgroundOverlay(
        Activity activity,
        String screenCaptureImagePathExtra,
        String fallbackColorExtra,
        String dimmerColorExtra)
    {
        View screenCaptureView = null;
        boolean applyDimmer = true;

        Intent launchIntent = activity.getIntent();
        String screenCaptureImagePath = (screenCaptureImagePathExtra == null ? null :
            launchIntent.getStringExtra(screenCaptureImagePathExtra));
        if (screenCaptureImagePath != null)
        {
            // Decoding fails soft: decodeFile returns null for a missing or unreadable file, and
            // then no background view is added at all.
            Bitmap screenCaptureBitmap = BitmapFactory.decodeFile(screenCaptureImagePath);
            if (screenCaptureBitmap != null)
            {
                DisplayMetrics displayMetrics = activity.getResources().getDisplayMetrics();
                // The capture must match the display size exactly, since a mismatched image
                // stretched to fill the screen would not line up with what it depicts. A 720x1280
                // capture on a 1080x1920 display is dropped.
                if ((screenCaptureBitmap.getWidth() == displayMetrics.widthPixels) &&
                    (screenCaptureBitmap.getHeight() == displayMetrics.heightPixels))
                {
                    screenCaptureView = new View(activity);
                    screenCaptureView.setBackgroundDrawable(new BitmapDrawable(screenCaptureBitmap));
                }
            }
        }
        else if ((fallbackColorExtra != null) && launchIntent.hasExtra(fallbackColorExtra))
        {
            // An explicit fallback color stands in for the dimmed background, so the dimmer is not
            // stacked on top of it.
            applyDimmer = false;
            screenCaptureView = new View(activity);
            screenCaptureView.setBackgroundColor(launchIntent.getIntExtra(fallbackColorExtra, 0));
        }

        // The capture or fallback view is added before the dimmer so the dimmer is drawn above it.
        if (screenCaptureView != null)
        {
            ActivityUtils.addFullScreenView(activity, screenCaptureView);
        }

        if (applyDimmer)
        {
            // A dimmer value of 0 is fully transparent black, so 0 doubles as "no dimmer". A null
            // dimmerColorExtra goes straight into getIntExtra and is not checked here.
            int dimmerValue = launchIntent.getIntExtra(dimmerColorExtra, 0);
            if (dimmerValue != 0)
            {
                View dimmerView = new View(activity);
                dimmerView.setBackgroundColor(dimmerValue);
                addFullScreenView(activity, dimmerView);
            }
        }
    }

    /**
     * Adds view over the activity's existing content, filling the whole window; later calls stack
     * on top of earlier ones.
     */
    public static void addFullScreenView(Activity activity, View view)
    {
        activity.addContentView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
    }
}
