/*
 * Schedules one-shot alarms that carry notification data to a receiver class, and cancels all of
 * them at once. Each alarm gets a request code, the intent id, from a counter kept in private
 * shared preferences. The notification id chosen for it is stored under
 * notification_id_<intentId>, so cancelAllNotifications can cancel both the alarm and any
 * notification already posted. The stored range from min_intent_id up to, but not including,
 * max_intent_id marks the alarms not yet cancelled. The application context is cached in a static
 * field, so a call with a null activity relies on an earlier call having set it.
 */
package com.lanmenix.RSEngine;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

public class RSEngineScheduledNotifications {
    private static String TAG = RSEngineScheduledNotifications.class.getSimpleName();

    /**
     * Shared by all instances; replaced whenever either method gets a non-null activity.
     */
    private static Context mApplicationContext = null;
    /**
     * The receiver posts with this tag and cancelAllNotifications cancels with it; both must match
     * for a cancel to find the notification.
     */
    public static String notificationTAG = RSEngineScheduledNotifications.class.getSimpleName();

    private static String namePreferences = "notifications_prefs";
    private static String keyMinIntentId = "min_intent_id";
    private static String keyMaxIntentId = "max_intent_id";
    private static String keyNotificationIdBase = "notification_id_";

    /**
     * Target of the scheduled broadcasts; the extras below use the keys
     * RSEngineNotificationAlarmReceiver reads.
     */
    Class<?> notificationAlarmClass;

    public RSEngineScheduledNotifications(Class<?> alarmClass) {
        notificationAlarmClass = alarmClass;
    }

    void createScheduledNotification(Activity activity, String title, String message, int badge, int triggerInSec, String addData, String sound, String payload) {
        if (activity != null)
            mApplicationContext = activity.getApplicationContext();

        SharedPreferences settings = mApplicationContext.getSharedPreferences(namePreferences, Context.MODE_PRIVATE);

        // Intent ID = Request code for system alarms (!!!)
        int maxIntentId = settings.getInt(keyMaxIntentId, 0);
        // The 1000L keeps the product in long arithmetic so large delays don't overflow int; for
        // example, 3600 s becomes now plus 3,600,000 ms.
        long triggerTime = System.currentTimeMillis() + triggerInSec*1000L;

        AlarmManager alarmManager = (AlarmManager) mApplicationContext.getSystemService(Context.ALARM_SERVICE);
        // The cast keeps the low 32 bits of the clock, and abs makes them non-negative except for
        // Integer.MIN_VALUE. Subtracting a random 0 to 256 can separate two ids made in the same
        // millisecond.
        Integer notificationId = Math.abs((int)System.currentTimeMillis()) - (int)Math.round(256 * Math.random());
        Intent intent = new Intent(mApplicationContext, notificationAlarmClass);
        intent.putExtra("id", notificationId);
        intent.putExtra("title", title);
        if (message != null) {
            intent.putExtra("message", message);
        }
        if (addData != null)
            intent.putExtra("btn_text2", addData);
        intent.putExtra("nbadge", badge);
        if (sound != null && sound.length() > 0) {
            String path = "android.resource://" + mApplicationContext.getPackageName() + "/raw/" + sound;
            intent.putExtra("sound", path);
        }
        if (payload != null && payload.length() > 0) {
            intent.putExtra("payload", payload);
        }
        // Each alarm gets its own request code; reusing a code with FLAG_UPDATE_CURRENT would
        // overwrite the earlier pending intent's extras instead of adding an alarm.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(mApplicationContext, maxIntentId, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        // RTC_WAKEUP takes wall-clock milliseconds and wakes the device when the alarm fires.
        alarmManager.set(AlarmManager.RTC_WAKEUP, triggerTime, pendingIntent);

        SharedPreferences.Editor editor = settings.edit();
        // Records the notification id under the current request code before the counter moves on.
        editor.putInt(String.format("%s%d", keyNotificationIdBase, maxIntentId), notificationId);
        ++maxIntentId;
        editor.putInt(keyMaxIntentId, maxIntentId);
        // commit writes synchronously, so the counter is stored before the method returns.
        editor.commit();

        Log.i(TAG, String.format("Notification set: intentId=%d notificationId=%d maxIntentId=%d", maxIntentId-1, notificationId, maxIntentId));
    }

    void cancelAllNotifications(Activity activity) {
        Log.i(TAG, "cancelAllNotifications");

        if (activity != null)
            mApplicationContext = activity.getApplicationContext();

        SharedPreferences settings = mApplicationContext.getSharedPreferences(namePreferences, Context.MODE_PRIVATE);

        int minIntentId = settings.getInt(keyMinIntentId, 0);
        int maxIntentId = settings.getInt(keyMaxIntentId, 0);

        // An empty range, where max is not above min, means nothing was scheduled since the last
        // cancel, and the method does nothing.
        if (maxIntentId > minIntentId) {
            // PendingIntent matching ignores extras, so a bare intent to the same class with the
            // same request code finds each stored alarm.
            Intent intent = new Intent(mApplicationContext, notificationAlarmClass);
            AlarmManager alarmManager = (AlarmManager) mApplicationContext.getSystemService(Context.ALARM_SERVICE);
            NotificationManager notificationManager = (NotificationManager)mApplicationContext.getSystemService(Context.NOTIFICATION_SERVICE);

            for (int intentId = minIntentId; intentId < maxIntentId; ++intentId) {
                // A missing entry reads as 0.
                int notificationId = settings.getInt(String.format("%s%d", keyNotificationIdBase, intentId), 0);
                PendingIntent pendingIntent = PendingIntent.getBroadcast(mApplicationContext, intentId, intent, PendingIntent.FLAG_UPDATE_CURRENT);

                alarmManager.cancel(pendingIntent);
                notificationManager.cancel(notificationTAG, notificationId);

                Log.i(TAG, String.format("cancelAllNotifications: intentId=%d notificationId=%d", intentId, notificationId));
            }

            // The counter wraps to 0 once it passes 100000; min and max are reset together below,
            // so the range stays consistent.
            if (maxIntentId > 100000)
                maxIntentId = 0;

            SharedPreferences.Editor editor = settings.edit();
            // Clearing drops every per-intent notification id entry. Setting min equal to max then
            // marks the range empty, and the next alarm continues numbering from there.
            editor.clear();
            editor.putInt(keyMinIntentId, maxIntentId);
            editor.putInt(keyMaxIntentId, maxIntentId);
            editor.commit();

            Log.i(TAG, String.format("cancelAllNotifications: maxIntentId=%d", maxIntentId));
        }
    }
}
