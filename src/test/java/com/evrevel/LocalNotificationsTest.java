/*
 * Follows local notifications from Notifications.scheduleLocalNotification through AlarmManager,
 * AlarmReceiver and the job scheduler to the posted notification, and also checks cancelling and
 * taps back into the activity. schedule finds the alarm set for the given second and returns the
 * intent it would broadcast. fire plays that intent into the receiver and runs the queued job
 * work. Scheduled notifications are also listed, one line each, in local_notifications.txt in the
 * app's files directory, which lines reads back.
 */
package com.evrevel;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;

import com.evrevel.client.ClientInfo;

import engine.Engine;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LocalNotificationsTest {
    /**
     * T is a time in seconds; alarms are expected at T times 1000 milliseconds.
     */
    static final long T = 1900000000L;
    ActivityController<Activity> controller;
    Activity activity;
    ShadowAlarmManager alarms;
    ShadowNotificationManager posted;

    @Before
    public void setUp() {
        Engine.reset();
        controller = Launch.launch();
        activity = controller.get();
        alarms = shadowOf(Helper.alarmManager);
        posted = shadowOf(Helper.notificationManager);
    }

    // The engine schedules; the alarm fires into the receiver; the job scheduler runs the work.
    Intent schedule(int id, long t, String uri) {
        // The title and message are "T" and "M" followed by the id, so a posted notification can
        // be matched to the call that scheduled it.
        Notifications.scheduleLocalNotification(id, t, "T" + id, "M" + id, id, "null", uri);
        // Alarms are matched by trigger time, so when two share a second, the first one in the
        // list is returned.
        for (ShadowAlarmManager.ScheduledAlarm a : alarms.getScheduledAlarms())
            if (a.getTriggerAtMs() == t * 1000) return shadowOf(a.operation).getSavedIntent();
        throw new AssertionError("no alarm at " + t);
    }

    void fire(Intent alarm) {
        new AlarmReceiver().onReceive(activity, new Intent(alarm)); // the receiver gets a copy
        // runJobs drains the work the receiver enqueued, and that work is where the notification
        // gets posted.
        Launch.runJobs();
    }

    File file(String name) {
        return new File(activity.getFilesDir(), name);
    }

    List<String> lines() throws Exception {
        return Files.readAllLines(file("local_notifications.txt").toPath());
    }

    @Test
    public void scheduledAlarmFiresIntoANotification() throws Exception {
        Intent first = schedule(3, T, "null");
        schedule(4, T + 60, "mafia.city://a");
        assertEquals(2, alarms.getScheduledAlarms().size());
        // Each line is the time in seconds, then a comma and the URI when there is one, then a
        // space and the id: "T 3", and "T+60,uri 4".
        assertEquals(List.of(T + " 3", (T + 60) + ",mafia.city://a 4"), lines());

        fire(first);
        // Only the fired alarm has posted; the other is still pending.
        assertEquals(1, posted.size());
        Notification n = posted.getNotification(3);
        assertEquals("T3", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("M3", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(3, n.number);
        // when is in milliseconds (T times 1000), and auto-cancel is the only flag set.
        assertEquals(T * 1000, n.when);
        assertEquals(Notification.FLAG_AUTO_CANCEL, n.flags);
    }

    @Test
    public void alarmsForTheSameSecondStayApart() throws Exception {
        // Two notifications at the same second get separate alarms, so neither replaces the other.
        schedule(1, T, "null");
        schedule(2, T, "null");
        assertEquals(2, alarms.getScheduledAlarms().size());
        for (ShadowAlarmManager.ScheduledAlarm a : alarms.getScheduledAlarms()) fire(shadowOf(a.operation).getSavedIntent());
        assertEquals("M1", posted.getNotification(1).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("M2", posted.getNotification(2).extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        // Cancelling one by id, time and URI removes only its own line and its own alarm.
        Notifications.cancelLocalNotification(1, T, "null");
        assertEquals(List.of(T + " 2"), lines());
        assertEquals(1, alarms.getScheduledAlarms().size());
        Notifications.cancelLocalNotifications();
        assertEquals(0, alarms.getScheduledAlarms().size());
    }

    @Test
    public void groupTitleGroupsLocalNotifications() {
        // Once a group title is set, a second local notification folds both into a single summary
        // under GROUP_NOTIFICATION_ID. The summary lists the messages in order, so only one
        // notification remains posted.
        Notifications.setupGroupNotification("title", "text");
        fire(schedule(1, T, "null"));
        assertNotNull(posted.getNotification(1));
        fire(schedule(2, T + 1, "null"));
        assertEquals(1, posted.size());
        Notification summary = posted.getNotification(Notifications.GROUP_NOTIFICATION_ID);
        assertEquals("title", summary.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        CharSequence[] messages = summary.extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES);
        assertEquals("[M1, M2]", java.util.Arrays.toString(messages));

        // An empty title and text turn grouping off, so notification 5 posts on its own.
        Notifications.setupGroupNotification("", "");
        fire(schedule(5, T + 2, "null"));
        assertNotNull(posted.getNotification(5));
    }

    @Test
    public void cancelRemovesAlarmsLinesAndNotifications() throws Exception {
        // An older version's alarm, set with no id and listed only in local_notify.txt.
        Intent old = new Intent(ClientInfo.notification).setClass(activity, AlarmReceiver.class);
        // The old alarm uses the time in seconds as its request code, and the old file holds that
        // time as a binary long; cancelLocalNotifications is expected to remove both.
        Helper.alarmManager.set(AlarmManager.RTC_WAKEUP, (T + 9) * 1000, PendingIntent.getBroadcast(activity, (int) (T + 9), old, PendingIntent.FLAG_IMMUTABLE));
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(file("local_notify.txt")))) {
            out.writeLong(T + 9);
        }
        Intent first = schedule(1, T, "null");
        schedule(2, T + 1, "mafia.city://b");
        fire(first);

        assertTrue(Notifications.cancelLocalNotification(2, T + 1, "mafia.city://b"));
        assertEquals(2, alarms.getScheduledAlarms().size());
        assertEquals(List.of(T + " 1"), lines());

        // Cancelling all removes every alarm, both files and every posted notification, including
        // the one already shown.
        Notifications.cancelLocalNotifications();
        assertEquals(0, alarms.getScheduledAlarms().size());
        assertFalse(file("local_notifications.txt").exists());
        assertFalse(file("local_notify.txt").exists());
        assertEquals(0, posted.size());
    }

    @Test
    public void tapTellsTheEngineItsOwnNotifyId() {
        fire(schedule(21, T, "mafia.city://c"));
        fire(schedule(22, T + 1, "mafia.city://c"));
        // Each notification's tap intent carries its own notify_id, so two notifications with the
        // same URI stay distinct.
        Intent tap = shadowOf(posted.getNotification(21).contentIntent).getSavedIntent();
        assertEquals(21, tap.getIntExtra("notify_id", 0));
        assertEquals(22, shadowOf(posted.getNotification(22).contentIntent).getSavedIntent().getIntExtra("notify_id", 0));

        // Delivering the tap as a new intent makes the activity call openURL with the URI and that
        // id, while a plain intent calls nothing.
        controller.newIntent(tap);
        assertArrayEquals(new Object[] {"mafia.city://c", 21}, Engine.last("Activity.openURL"));
        Engine.reset();
        controller.newIntent(new Intent(activity, Activity.class));
        assertNull(Engine.last("Activity.openURL"));
    }

    @Test
    public void isEnabledReflectsTheNotificationManager() {
        // isEnabled follows the notification manager's enabled setting both ways.
        posted.setNotificationsEnabled(false);
        assertFalse(Notifications.isEnabled());
        posted.setNotificationsEnabled(true);
        assertTrue(Notifications.isEnabled());
    }
}
