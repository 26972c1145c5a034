/*
 * Drives scheduled local notifications from the engine's NativeInterface calls into AlarmManager,
 * fires the alarms as the system would, and checks the posted notification and the intent that
 * reopens the game. Each test starts with a cleared EngineJournal, a shadow wall clock moved to
 * the real current time and a started MainActivity. The tests then read alarms and notifications
 * back through Robolectric shadows. The first test follows notifications through scheduling,
 * firing, opening and cancelling. The others check trigger times far ahead and the receiver's
 * behaviour when fields are missing.
 */
package com.lanmenix.RSEngine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import java.time.Duration;

import com.lanmenix.game.MainActivity;
import com.lanmenix.game.NotificationAlarmReceiver;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowSystem;
import org.robolectric.shadows.ShadowSystemClock;

import rsengine.standin.EngineJournal;
import rsengine.standin.GameDevice;

@RunWith(RobolectricTestRunner.class)
public class NotificationsTest {
    private ActivityController<MainActivity> game;
    private Application app;
    private ShadowAlarmManager alarms;
    private ShadowNotificationManager notifications;

    @Before
    public void setUp() throws Exception {
        // Clearing the journal lets the first test assert that exactly one
        // nativeReceivedNotification call came from its own actions.
        EngineJournal.clear();
        // The app reads the wall clock through Robolectric's clock, which starts near 0; set it to
        // today as on a device, since notification ids are taken from it.
        ShadowSystemClock.advanceBy(Duration.ofMillis(System.currentTimeMillis()));
        game = GameDevice.startGame(true);
        app = RuntimeEnvironment.getApplication();
        alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    /** Fires the alarm as the system does and returns the notification it posted under its id. */
    private Notification fire(ScheduledAlarm alarm) {
        // The id is read from the alarm's saved intent before firing, because the lookup below
        // uses it with the scheduled-notifications tag to find the notification for this alarm.
        int id = shadowOf(alarm.operation).getSavedIntent().getIntExtra("id", 0);
        alarms.fireAlarm(alarm);
        // Idling the main looper runs any work queued on the main thread by the receiver before
        // the notification is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        return notifications.getNotification(RSEngineScheduledNotifications.notificationTAG, id);
    }

    @Test
    public void scheduleFireOpenCancel() throws Exception {
        // The clock the app reads is used here and is not advanced before scheduling. That lets
        // the trigger time be compared exactly: a delay of 60 seconds gives before + 60000.
        long before = ShadowSystem.currentTimeMillis();
        // Arguments as the asserts below show them: message, badge count, delay in seconds, a
        // fourth value, sound name and payload.
        NativeInterface.createScheduledNotification("Come back", 3, 60, "extra", "", "p-1");
        NativeInterface.createScheduledNotification("Later", 1, 120, null, "", "p-2");
        assertEquals(2, alarms.getScheduledAlarms().size());
        ScheduledAlarm first = alarms.getScheduledAlarms().get(0);
        assertEquals(AlarmManager.RTC_WAKEUP, first.type);
        assertEquals(before + 60000, first.triggerAtTime);
        // Request codes count up per scheduled notification (0, then 1), so the two alarms get
        // distinct PendingIntents.
        assertEquals(0, shadowOf(first.operation).getRequestCode());
        assertEquals(1, shadowOf(alarms.getScheduledAlarms().get(1).operation).getRequestCode());
        Intent alarm = shadowOf(first.operation).getSavedIntent();
        assertEquals(NotificationAlarmReceiver.class.getName(), alarm.getComponent().getClassName());
        // The title is not passed by the caller; it is taken from the running activity's title.
        assertEquals(game.get().getTitle().toString(), alarm.getStringExtra("title"));
        assertEquals("Come back", alarm.getStringExtra("message"));
        assertEquals(3, alarm.getIntExtra("nbadge", 0));
        assertEquals("p-1", alarm.getStringExtra("payload"));
        // An empty sound name adds no sound extra, while a non-empty name becomes a raw resource
        // URI in the last test.
        assertFalse(alarm.hasExtra("sound"));

        Notification n = fire(first);
        assertNotNull(n);
        assertEquals(1, notifications.size());
        assertEquals(alarm.getStringExtra("title"), shadowOf(n).getContentTitle().toString());
        assertEquals("Come back", shadowOf(n).getContentText().toString());
        assertEquals(3, n.number);
        assertEquals(R.drawable.notification_icon, n.icon);
        assertTrue((n.flags & Notification.FLAG_AUTO_CANCEL) != 0);
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        // The open intent carries the local-notification flag and the payload. Handing it to the
        // resumed activity yields nativeReceivedNotification with arguments local_notification and
        // p-1.
        assertTrue(open.getBooleanExtra(RSEngineNotificationAlarmReceiver.LOCAL_NOTIFICATION_TAG, false));
        assertEquals("p-1", open.getStringExtra("payload"));

        // Opening it: the system pauses the running singleTask activity, hands it the intent, resumes it.
        game.pause().newIntent(open).resume();
        // Waits up to 2000 ms, so delivery to the engine does not have to be synchronous with
        // resume.
        EngineJournal.Call got = EngineJournal.await("nativeReceivedNotification", 2000);
        assertEquals("local_notification", got.arg(0));
        assertEquals("p-1", got.arg(1));
        // A further pause and resume and a full recreation must not deliver the same notification
        // again, so the journal still holds one call.
        game.pause().resume();
        game.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, EngineJournal.calls("nativeReceivedNotification").size());

        // Cancelling removes both pending alarms and posted notifications.
        NativeInterface.cancelAllNotifications();
        assertEquals(0, alarms.getScheduledAlarms().size());
        assertEquals(0, notifications.size());
        NativeInterface.createScheduledNotification("Again", 1, 30, null, "", "");
        // The request-code counter is not reset by cancelling, so the next notification after 0
        // and 1 gets 2.
        assertEquals(2, shadowOf(alarms.getScheduledAlarms().get(0).operation).getRequestCode());
    }

    @Test
    public void notificationDaysAheadIsScheduledThatFarAhead() {
        NativeInterface.createScheduledNotification("Soon", 0, 60, null, "", "");
        // Thirty days is 2,592,000,000 ms, which exceeds the int maximum of 2,147,483,647.
        NativeInterface.createScheduledNotification("In a month", 0, 30 * 24 * 3600, null, "", "");
        long soon = alarms.getScheduledAlarms().get(0).triggerAtTime;
        // Subtracting the 60000 ms delay from the first trigger gives the common start time, and
        // adding thirty days in long arithmetic (30L) gives the second trigger without int
        // overflow.
        assertEquals(soon - 60000L + 30L * 24 * 3600 * 1000, alarms.getScheduledAlarms().get(1).triggerAtTime);
    }

    @Test
    public void receiverFallsBackAndSurvivesAnEmptyAlarm() {
        // An intent with no extras must post nothing and must not throw.
        new NotificationAlarmReceiver().onReceive(app, new Intent(app, NotificationAlarmReceiver.class));
        assertEquals(0, notifications.size());

        NativeInterface.createScheduledNotification(null, 0, 10, null, "ding", null);
        Notification n = fire(alarms.getScheduledAlarms().get(0));
        assertEquals(shadowOf(n).getContentTitle().toString(), shadowOf(n).getContentText().toString());
        assertEquals(0, n.number);
        assertEquals("android.resource://" + app.getPackageName() + "/raw/ding", n.sound.toString());
        assertNull(shadowOf(n.contentIntent).getSavedIntent().getStringExtra("payload"));
    }
}
