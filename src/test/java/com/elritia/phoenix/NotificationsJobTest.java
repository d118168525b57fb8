/*
 * Tests DMNotifications: scheduling stores each pending notification by identifier in a serialized
 * map file and sets an alarm, and firing the alarm either delivers it to the engine while the game
 * is active or posts it to the status bar. A restart reschedules stored notifications and delivers
 * missed ones and the one whose tap launched the game. fire() sets off alarms by hand through the
 * receiver, and stored() reads the file's keys back.
 */
package com.elritia.phoenix;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.elritia.patrickkanefree.Hockey2014;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.util.List;
import java.util.Map;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class NotificationsJobTest extends GameHarness {
    /**
     * Prefix of the engine line for a delivered local notification, followed by the identifier,
     * the data and a number.
     */
    private static final String DELIVERED = "DMNotifications.nativeReceiveLocalNotification ";

    private AlarmManager alarmManager() {
        return (AlarmManager)RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
    }

    private ShadowAlarmManager alarms() {
        return shadowOf(alarmManager());
    }

    private NotificationManager statusBar() {
        return (NotificationManager)RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /** Fires the next alarm as Android does: the one-shot alarm is gone, then its broadcast arrives */
    private void fire() {
        ShadowAlarmManager.ScheduledAlarm next = alarms().peekNextScheduledAlarm();
        // Cancelling first matches a one-shot alarm that has gone off, so the receiver no longer
        // finds it scheduled.
        alarmManager().cancel(next.operation);
        // The receiver is called directly with the intent saved in the alarm's pending intent.
        new DMNotificationsAlarmReceiver().onReceive(RuntimeEnvironment.getApplication(), shadowOf(next.operation).getSavedIntent());
    }

    private Set<String> stored() throws Exception {
        // The file holds a serialized Map keyed by identifier, and only its keys are compared.
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(RuntimeEnvironment.getApplication().getFileStreamPath(DMNotifications.PENDING_FILENAME)))) {
            return ((Map<String, ?>)in.readObject()).keySet();
        }
    }

    /**
     * Tears the game down and resets singletons so the next start builds a fresh core that reads
     * the stored file; launch is the intent the new activity gets.
     */
    private void restart(Intent launch) throws Exception {
        game.pause().stop().destroy();
        gl.quit();
        resetSingletons();
        start(Robolectric.buildActivity(Hockey2014.class, launch));
    }

    @Test
    public void alarmFiresToTheEngineWhileActiveAndToTheStatusBarWhilePaused() throws Exception {
        DMNotifications notifications = start().getDMNotifications();
        long now = System.currentTimeMillis();
        // A 60 s delay must set the trigger in the range from now plus 60000 up to now plus 61000
        // milliseconds.
        gl.run(() -> notifications.showNotificationDelayed("goal", 60, "Come back", "bonus".getBytes()));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms().peekNextScheduledAlarm();
        assertTrue(alarm.triggerAtTime >= now + 60000 && alarm.triggerAtTime < now + 61000);
        assertEquals(Set.of("goal"), stored());

        engine();
        fire();
        // While active the alarm goes to the engine with data "bonus" and 5 at the end, and its
        // stored entry is removed.
        assertTrue(engine().contains(DELIVERED + "goal bonus 5"));
        assertEquals(Set.of(), stored());

        gl.run(() -> notifications.showNotificationDelayed("save", 60, "Your team waits", null));
        // While paused the alarm posts a notification under tag "save" and id 0 instead; its tap
        // intent opens the activity with the identifier extra.
        game.pause();
        fire();
        Notification shown = shadowOf(statusBar()).getNotification("save", 0);
        assertEquals("Hockey 2014", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Your team waits", shown.extras.getString(Notification.EXTRA_TEXT));
        Intent tap = shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals(Hockey2014.class.getName(), tap.getComponent().getClassName());
        assertEquals("save", tap.getStringExtra("com.elritia.phoenix.DMNotifications.identifier"));
        assertTrue(engine().stream().noneMatch(line -> line.startsWith(DELIVERED)));
    }

    @Test
    public void alarmWithNoGameRunningGoesToTheStatusBarAndKeepsTheOtherStoredNotification() throws Exception {
        // No start: the manager works on the application alone, as when no game is running.
        DMNotifications notifications = new DMNotifications(RuntimeEnvironment.getApplication());
        notifications.showNotificationDelayed("later", 3600, "Later", null);
        // Due 5 ms ahead, so after the 10 ms sleep it is past due when the earliest alarm fires;
        // the one an hour away must keep its entry and its alarm.
        notifications.showNotificationAtUnixTime("due", System.currentTimeMillis() + 5, "Match day", "d".getBytes());
        Thread.sleep(10);
        fire();

        Notification shown = shadowOf(statusBar()).getNotification("due", 0);
        assertEquals("Hockey 2014", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Match day", shown.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(Hockey2014.class.getName(), shadowOf(shown.contentIntent).getSavedIntent().getComponent().getClassName());
        assertEquals(List.of(), engine());
        assertEquals(Set.of("later"), stored());
        assertEquals("later", shadowOf(alarms().peekNextScheduledAlarm().operation).getSavedIntent().getStringExtra("com.elritia.phoenix.DMNotifications.identifier"));
    }

    @Test
    public void restartReschedulesStoredNotificationsAndDeliversMissedAndLaunchingOnes() throws Exception {
        DMNotifications notifications = start().getDMNotifications();
        // since2001 is the current second minus the offset plus 3600; the assertion below adds the
        // offset back, so the alarm must fall exactly one hour after that second, in milliseconds.
        long since2001 = System.currentTimeMillis() / 1000 - 978307200L + 3600;
        gl.run(() -> {
            notifications.showNotificationAtUnixTime("missed", System.currentTimeMillis() + 5, "Missed", "m".getBytes());
            notifications.showNotificationAtTime("later", since2001, "Later", null);
        });
        game.pause();
        // Shown while paused, so a status bar notification is posted whose tap intent is used to
        // relaunch the game.
        notifications.showNotificationNow("tapped", "Tap me", "t".getBytes(), false);
        Intent tap = shadowOf(shadowOf(statusBar()).getNotification("tapped", 0).contentIntent).getSavedIntent();
        Thread.sleep(10);
        // Every alarm is cancelled so only the restart can schedule them again.
        while (alarms().peekNextScheduledAlarm() != null)
            alarmManager().cancel(alarms().peekNextScheduledAlarm().operation);
        engine();

        // After restart the missed and tapped ones are delivered with 1 at the end, "later" is
        // rescheduled and is the only stored entry, and the tapped notification is removed.
        restart(tap);
        List<String> lines = engine();
        assertTrue(lines.toString(), lines.contains(DELIVERED + "missed m 1"));
        assertTrue(lines.toString(), lines.contains(DELIVERED + "tapped t 1"));
        assertEquals(1000 * (978307200L + since2001), alarms().peekNextScheduledAlarm().triggerAtTime);
        assertEquals("later", shadowOf(alarms().peekNextScheduledAlarm().operation).getSavedIntent().getStringExtra("com.elritia.phoenix.DMNotifications.identifier"));
        assertEquals(Set.of("later"), stored());
        assertNull(shadowOf(statusBar()).getNotification("tapped", 0));
    }

    @Test
    public void cancellingRemovesStoredEntriesAlarmsAndShownNotifications() throws Exception {
        DMNotifications notifications = start().getDMNotifications();
        gl.run(() -> {
            notifications.showNotificationDelayed("a", 60, "A", null);
            notifications.showNotificationDelayed("b", 120, "B", null);
        });
        // Each delayed notification sets its own alarm.
        assertEquals(2, alarms().getScheduledAlarms().size());
        game.pause();
        // Posting "a" to the status bar first shows that cancelling removes a shown notification
        // as well as its stored entry and alarm.
        notifications.showNotificationNow("a", "A", null, false);
        gl.run(() -> notifications.cancelNotification("a"));
        assertEquals(Set.of("b"), stored());
        assertNull(shadowOf(statusBar()).getNotification("a", 0));
        assertEquals("b", shadowOf(alarms().peekNextScheduledAlarm().operation).getSavedIntent().getStringExtra("com.elritia.phoenix.DMNotifications.identifier"));

        notifications.showNotificationNow("b", "B", null, false);
        // Cancelling all clears the store, every alarm and the shown "b".
        gl.run(() -> notifications.cancelAllNotifications());
        assertEquals(Set.of(), stored());
        assertNull(alarms().peekNextScheduledAlarm());
        assertNull(shadowOf(statusBar()).getNotification("b", 0));
    }
}
