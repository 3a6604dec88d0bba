/*
 * Schedules notifications through NotificationMgr against Robolectric's alarm and notification
 * managers, reads each alarm's pending intent back to check its target, id and notification, and
 * fires an alarm to check what gets posted.
 */
package com.dallaza.notification;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;

import com.dallaza.heroes.cpp.AppActivity;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

@RunWith(RobolectricTestRunner.class)
public class NotificationMgrTest {
    private AppActivity activity;

    @Before
    public void startApp() {
        // A fresh activity per test, so onCreate initialises NotificationMgr against that test's
        // shadow services.
        activity = Robolectric.buildActivity(AppActivity.class).setup().get();
    }

    private List<ScheduledAlarm> alarms() {
        return shadowOf(activity.getSystemService(AlarmManager.class)).getScheduledAlarms();
    }

    private static Intent target(ScheduledAlarm alarm) {
        return shadowOf(alarm.operation).getSavedIntent();
    }

    private NotificationManager notifications() {
        return activity.getSystemService(NotificationManager.class);
    }

    @Test
    public void addSchedulesOneAlarmPerId() {
        // Trigger times are compared exactly against this value, so the test relies on the elapsed
        // clock not moving while it runs.
        long now = SystemClock.elapsedRealtime();
        NotificationMgr.addNotification(1, "first", 60);
        NotificationMgr.addNotification(2, "second", 0);
        // Adding id 1 again replaces its alarm, leaving two, and the replacement carries the last
        // text and delay.
        NotificationMgr.addNotification(1, "again", 10);

        assertEquals(2, alarms().size());
        ScheduledAlarm first = alarms().get(1);
        assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, first.type);
        // A 10 second delay gives now + 10 × 1000 + 5000 = now + 15000 ms; id 2 with 0 seconds
        // gives now + 5000.
        assertEquals(now + 15000, first.triggerAtTime);
        assertEquals(NotificationPublisher.class.getName(), target(first).getComponent().getClassName());
        assertEquals(1, target(first).getIntExtra(NotificationPublisher.NOTIFICATION_ID, -1));
        Notification n = target(first).getParcelableExtra(NotificationPublisher.NOTIFICATION);
        assertEquals("again", n.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(now + 5000, alarms().get(0).triggerAtTime);

        NotificationMgr.addNotification(4, "in thirty days", 30 * 24 * 3600);
        // Thirty days is 2,592,000 seconds; times 1000 exceeds the int range, so the expected
        // value is built with 30L: now + 2,592,000,000 + 5,000 ms.
        assertEquals(now + 30L * 24 * 3600 * 1000 + 5000, alarms().get(2).triggerAtTime);
    }

    @Test
    public void cancelRemovesOnlyThatId() {
        NotificationMgr.addNotification(1, "first", 60);
        NotificationMgr.addNotification(2, "second", 60);
        NotificationMgr.cancleNotification(1);

        assertEquals(1, alarms().size());
        assertEquals(2, target(alarms().get(0)).getIntExtra(NotificationPublisher.NOTIFICATION_ID, -1));
    }

    @Test
    public void firedAlarmPostsTheNotification() throws Exception {
        NotificationMgr.addNotification(3, "Your heroes are rested", 1);
        alarms().get(0).operation.send();
        // Idling the main looper delivers the sent broadcast to NotificationPublisher.
        shadowOf(Looper.getMainLooper()).idle();

        Notification n = shadowOf(notifications()).getNotification(3);
        assertEquals("Heroes", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Your heroes are rested", n.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(AppActivity.class.getName(),
                shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());

        // This intent has no NOTIFICATION_ID, and the notification is posted under id 0, so a
        // missing id defaults to zero.
        new NotificationPublisher().onReceive(activity, new Intent().putExtra(NotificationPublisher.NOTIFICATION, n));
        assertEquals(n, shadowOf(notifications()).getNotification(0));
    }
}
