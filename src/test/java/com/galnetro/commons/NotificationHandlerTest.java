/*
 * Covers NotificationHandler on top of NotificationScheduler. Only one channel id is allowed per
 * app, and a planned notification becomes an alarm at its time and is posted on that channel when
 * the alarm fires. Cancelling removes both shown notifications and pending alarms, and held
 * notifications get no alarm until they are validated.
 */
package com.galnetro.commons;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.os.Looper;

import com.galnetro.commons.example.ExampleActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class NotificationHandlerTest {
    @Test
    public void plannedNotificationShowsWhenItsAlarmFiresAndCancelRemovesIt() {
        ExampleActivity app = TestApp.start();
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        long at = System.currentTimeMillis() / 1000 + 60;

        NotificationHandler.createNotificationChannel("Reminders", "Daily reminders", "reminders");
        assertNotNull(notifications.getNotificationChannel("reminders"));

        NotificationHandler.planNotification(at, "Title", "Body", "", 1, false);
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        // planNotification takes seconds while the alarm is set in milliseconds, so the trigger
        // time is at * 1000.
        assertEquals(at * 1000, alarm.triggerAtTime);

        alarms.fireAlarm(alarm);
        // Firing sends the alarm's broadcast; idling the main looper runs onReceive, which posts
        // notification 1.
        shadowOf(Looper.getMainLooper()).idle();
        Notification shown = shadowOf(notifications).getNotification(1);
        assertEquals("Title", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Body", shown.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("reminders", shown.getChannelId());

        NotificationHandler.planNotification(at, "Later", "Body", "https://example.org", 2, false);
        // Notification 1 is shown and 2 is still pending; cancelling both ids removes the shown
        // one and leaves no alarm.
        NotificationHandler.cancelNotifications(new int[]{1, 2});
        assertNull(shadowOf(notifications).getNotification(1));
        assertEquals(0, alarms.getScheduledAlarms().size());
    }

    @Test
    public void heldNotificationsWaitForValidation() throws Exception {
        ExampleActivity app = TestApp.start();
        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        NotificationHandler.createNotificationChannel("Reminders", "Daily reminders", "reminders");

        NotificationHandler.planNotification(System.currentTimeMillis() / 1000 + 60, "Held", "Body", "", 3, true);
        // Planned with hold set, the notification gets no alarm yet.
        assertEquals(0, alarms.getScheduledAlarms().size());

        NotificationHandler.validatePendingNotifications();
        // Validation schedules later, so the test polls up to 100 times every 50 ms, about 5
        // seconds.
        for (int i = 0; i < 100 && alarms.getScheduledAlarms().isEmpty(); i++) {
            Thread.sleep(50);
        }
        assertEquals(1, alarms.getScheduledAlarms().size());
    }

    @Test
    public void aSecondChannelIdIsRefused() {
        TestApp.start();
        NotificationHandler.createNotificationChannel("Reminders", "Daily reminders", "reminders");
        // Once a channel id is set, creating a channel with a different id fails an assertion.
        assertThrows(AssertionError.class, () -> NotificationHandler.createNotificationChannel("Other", "Other", "other"));
    }
}
