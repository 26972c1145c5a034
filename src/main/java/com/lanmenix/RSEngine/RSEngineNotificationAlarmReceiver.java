/*
 * Turns an alarm broadcast into a status-bar notification that opens the app's main activity when
 * tapped. onReceive reads the id, title, message, nbadge and sound extras that
 * RSEngineScheduledNotifications puts on the alarm intent. It marks them with
 * LOCAL_NOTIFICATION_TAG and wraps them in an activity PendingIntent. Subclasses supply the small
 * icon and the activity class name. The notification is posted under
 * RSEngineScheduledNotifications.notificationTAG and the same id, which is the pair that class
 * later uses to cancel it.
 */
package com.lanmenix.RSEngine;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

public abstract class RSEngineNotificationAlarmReceiver extends BroadcastReceiver {
    private static String TAG = RSEngineNotificationAlarmReceiver.class.getSimpleName();

    /**
     * Boolean extra set to true on the launch intent, so the opened activity can tell a
     * notification tap from other launches.
     */
    public static String LOCAL_NOTIFICATION_TAG = "RSENGINE_LOCAL_NOTIFICATION_TAG";

	public RSEngineNotificationAlarmReceiver() {
	}

    public abstract int getSmallIconDrawable();
    public abstract String getMainActivityClassName();

	@Override
	public void onReceive(Context context, Intent receivedIntent) {
		try {
            Intent intent = new Intent();
            intent.setClassName(context.getPackageName(), getMainActivityClassName());

            Bundle extras = receivedIntent.getExtras();
            // A missing key reads as 0; a missing extras bundle ends in the outer catch, which
            // only logs.
            int id = extras.getInt("id");
            String title = extras.getString("title");
            String message = extras.getString("message");
            int badge = extras.getInt("nbadge");
            String sound = extras.getString("sound");
            extras.putBoolean(LOCAL_NOTIFICATION_TAG, true);

            intent.putExtras(extras);

            // Using the notification id as the request code keeps pending intents for different
            // notifications apart; FLAG_UPDATE_CURRENT replaces the extras of an existing one with
            // the same id.
            PendingIntent pendingIntent = PendingIntent.getActivity(context, id, intent, PendingIntent.FLAG_UPDATE_CURRENT);

            NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
            builder.setSmallIcon(getSmallIconDrawable());
            builder.setContentTitle(title);
            // Falls back to the title when no message extra was scheduled.
            builder.setContentText((message != null) ? message : title);
            builder.setWhen(System.currentTimeMillis());
            builder.setContentIntent(pendingIntent);
            builder.setAutoCancel(true);
            // An absent nbadge reads as 0, so only positive counts are shown.
            if (badge > 0) {
                builder.setNumber(badge);
            }
            if (sound != null) {
                // An unparseable sound string is printed and the notification is still built,
                // without that sound.
                try {
                    builder.setSound(Uri.parse(sound));
                }
                catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

            Notification notification = builder.build();

            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            manager.notify(RSEngineScheduledNotifications.notificationTAG, id, notification);
            Log.i("Alarm", "Notification scheduled to manager");
        } catch (Exception ex) {
            Log.i(TAG, "Failed to issue notification. " + ex.toString());
        }
    }
}
