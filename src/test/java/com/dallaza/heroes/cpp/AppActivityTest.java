/*
 * Boots the real activity under Robolectric and checks in one test that the static accessors
 * return it, that the app name resolves, that a notification schedules an alarm, and that a denied
 * account permission for the store's request code shows a toast.
 */
package com.dallaza.heroes.cpp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.content.pm.PackageManager;

import com.dallaza.notification.NotificationMgr;
import com.dallaza.utils.CommonFunction;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AppActivityTest {

    /** The app's start: the launcher activity readies notifications, the store and the helpers. */
    @Test
    public void startJoinsTheParts() {
        // setup runs create, start and resume, so onCreate has already initialised notifications
        // and the store.
        AppActivity activity = Robolectric.buildActivity(AppActivity.class).setup().get();

        assertSame(activity, AppActivity.getAppActivity());
        assertSame(activity, AppActivity.getContext());
        assertEquals("Heroes", CommonFunction.getAppName());

        // Even a delay of zero schedules an alarm instead of posting at once.
        NotificationMgr.addNotification(1, "ready", 0);
        assertEquals(1, shadowOf((AlarmManager) activity.getSystemService(AlarmManager.class)).getScheduledAlarms().size());

        // 10098 is the code the store asks for the account permission with, as GooglePlayStoreTest
        // also expects.
        activity.onRequestPermissionsResult(10098, new String[] {Manifest.permission.GET_ACCOUNTS},
                new int[] {PackageManager.PERMISSION_DENIED});
        assertEquals("Contacts Permission Denied", ShadowToast.getTextOfLatestToast());
    }
}
