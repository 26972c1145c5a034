/*
 * Gives the engine's notification receiver this game's small icon and main activity class name.
 */
package com.lanmenix.game;

import com.lanmenix.RSEngine.R;
import com.lanmenix.RSEngine.RSEngineNotificationAlarmReceiver;

/**
 * Posts the game's scheduled local notifications.
 */
public class NotificationAlarmReceiver extends RSEngineNotificationAlarmReceiver {

    @Override
    public int getSmallIconDrawable() {
        return R.drawable.notification_icon;
    }

    @Override
    public String getMainActivityClassName() {
        // getName yields the fully qualified name, so it follows MainActivity if the class is
        // renamed or moved.
        return MainActivity.class.getName();
    }
}
