/*
 * Checks the static CommonFunction helpers under Robolectric: device and app details, the UDID
 * fallback, the advertising id, market links per channel, storage folders, memory sizes, Wi-Fi
 * state, vibration, install tracking, the clipboard and APK install intents. Most helpers take no
 * context argument, so each test first builds an activity and then sets the needed system-service
 * shadows before it calls a helper. It reads those shadows again afterwards. The one static
 * setting a test changes, the app channel, is put back after every test.
 */
package com.dallaza.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;
import android.os.Vibrator;
import android.provider.Settings;

import com.dallaza.heroes.cpp.AppActivity;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.Collections;
import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class CommonFunctionTest {
    private AppActivity activity;

    @Before
    public void startApp() {
        // buildActivity().setup() runs create, start and resume, so each test gets a fresh
        // activity that is already running.
        activity = Robolectric.buildActivity(AppActivity.class).setup().get();
    }

    @After
    public void resetChannel() {
        // CurrentAppChannel is static, and marketPageFollowsChannel leaves it on AMAZON, so
        // without this reset a later test would see that channel.
        CommonFunction.CurrentAppChannel = CommonFunction.EAppChannel.LUCKYO;
    }

    @Test
    public void deviceAndAppInfo() {
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "0123456789abcdef");
        ShadowBuild.setModel("Model X");
        ShadowBuild.setBrand("BrandY");
        ShadowBuild.setManufacturer("MakerZ");
        Locale.setDefault(Locale.FRANCE);
        // One running task whose top activity is AppActivity, which is what isTopActivity must
        // find to return true.
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = new ComponentName(activity, AppActivity.class);
        shadowOf(activity.getSystemService(ActivityManager.class)).setTasks(Collections.singletonList(task));

        assertEquals("0123456789abcdef", CommonFunction.getUDID());
        assertEquals("1.0", CommonFunction.getAppVersionName());
        assertEquals(1, CommonFunction.getAppVersionCode());
        assertEquals("Heroes", CommonFunction.getAppName());
        // Both versions are expected to equal the release string, such as "13", not the numeric
        // API level.
        assertEquals(Build.VERSION.RELEASE, CommonFunction.getSdkVersion());
        assertEquals(Build.VERSION.RELEASE, CommonFunction.getOSVersion());
        assertEquals("Model X", CommonFunction.getDeviceMode());
        assertEquals("BrandY", CommonFunction.getDeviceBrand());
        assertEquals("MakerZ", CommonFunction.getDeviceVendor());
        // getCountry follows the default locale, so Locale.FRANCE gives "FR".
        assertEquals("FR", CommonFunction.getCountry());
        assertTrue(CommonFunction.isTopActivity(activity));
    }

    @Test
    public void udidFallsBackToRandomId() {
        // With this ANDROID_ID, getUDID must not return it; it returns a lowercase hex id of 1 to
        // 16 characters instead.
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
        String shared = CommonFunction.getUDID();
        assertNotEquals("9774d56d682e549c", shared);
        assertTrue(shared.matches("[0-9a-f]{1,16}"));
        // Once ANDROID_ID is null, the same fallback id comes back, so the helper keeps the first
        // id rather than making a new one on each call.
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, null);
        assertEquals(shared, CommonFunction.getUDID());
    }

    @Test
    public void advertisingIdArrivesFromAdService() throws Exception {
        CommonFunction.requestAdvertisingIdFromDevice();
        // The request completes off the calling thread, and getAdvertisingId gives "" until then,
        // so the test polls up to 500 times 10 ms, about 5 seconds.
        for (int i = 0; i < 500 && CommonFunction.getAdvertisingId().isEmpty(); i++) {
            Thread.sleep(10);
        }
        // 36 is the length of a UUID string such as the advertising-id client returns.
        assertEquals(36, CommonFunction.getAdvertisingId().length());
    }

    @Test
    public void marketPageFollowsChannel() {
        // The default channel, LUCKYO, opens the Play Store details page for the package.
        CommonFunction.openMarket();
        assertEquals("market://details?id=com.feelingtouch.sharkstudio.lordsofchaos",
                shadowOf(activity).getNextStartedActivity().getDataString());

        // Code 2 selects AMAZON; code 99 matches no channel, and the assertion shows it leaves
        // AMAZON in place instead of resetting or failing.
        CommonFunction.setAppChannel(2);
        CommonFunction.setAppChannel(99);
        assertEquals(CommonFunction.EAppChannel.AMAZON, CommonFunction.CurrentAppChannel);
        CommonFunction.openMarket();
        assertEquals("amzn://apps/android?asin=YOUR_AMAZON_APP_ID", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void storageFoldersAreMade() {
        String root = Environment.getExternalStorageDirectory().getPath();
        // getDownloadDir creates the CasinoLog folder under external storage even before the test
        // sets any storage state.
        assertEquals(root + "/CasinoLog", CommonFunction.getDownloadDir());
        assertTrue(new File(root, "CasinoLog").isDirectory());
        // The expansion folder path ends with a slash, unlike the other folder paths.
        assertEquals(root + "/Android/data/com.feelingtouch.sharkstudio.lordsofchaos/", CommonFunction.getExpansionFileDir());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The child path is appended to the root as given, leading slash included, and the folder
        // is created only while storage is mounted.
        assertEquals(root + "/Saves", CommonFunction.getSDCardChildDir("/Saves"));
        assertTrue(new File(root, "Saves").isDirectory());

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        // When storage is unmounted, the helper gives an empty string and creates nothing.
        assertEquals("", CommonFunction.getSDCardChildDir("/Other"));
    }

    @Test
    public void memoryFigures() throws Exception {
        // The first line of /proc/meminfo is "MemTotal: N kB", so the second field divided by 1024
        // gives whole megabytes. The test therefore needs a host that has /proc/meminfo.
        try (BufferedReader reader = new BufferedReader(new FileReader("/proc/meminfo"))) {
            int totalMb = Integer.parseInt(reader.readLine().split("\\s+")[1]) / 1024;
            assertEquals(totalMb, CommonFunction.getDeviceRAMMemory());
            // 1500 MB is inclusive: a device with exactly 1500 MB counts as small.
            assertEquals(totalMb <= 1500, CommonFunction.IsASmallRamMemoryDevice());
        }
        ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        // 3221225472 bytes / 1024 / 1024 = 3072 MB, which getAvailableMemory must return.
        info.availMem = 3221225472L;
        shadowOf(activity.getSystemService(ActivityManager.class)).setMemoryInfo(info);
        assertEquals(3072, CommonFunction.getAvailableMemory());
    }

    @Test
    public void wifiOnlyWhenActiveNetworkIsWifi() {
        ConnectivityManager connectivity = activity.getSystemService(ConnectivityManager.class);
        // The arguments are state, type, subtype, isAvailable and isConnected, so only the network
        // type differs between the two cases.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, true));
        assertTrue(CommonFunction.isWifi());
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, true));
        assertFalse(CommonFunction.isWifi());
        // With no active network, isWifi gives false rather than failing.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        assertFalse(CommonFunction.isWifi());
    }

    @Test
    public void vibratorRunsThenStops() {
        Vibrator vibrator = activity.getSystemService(Vibrator.class);
        CommonFunction.vibrate(500);
        assertTrue(shadowOf(vibrator).isVibrating());
        assertEquals(500, shadowOf(vibrator).getMilliseconds());
        long[] pattern = {0, 100, 50, 100};
        // The pattern waits 0 ms, vibrates 100, pauses 50 and vibrates 100. Repeat index 1 loops
        // back to the 100 ms entry.
        CommonFunction.vibrateWithPattern(pattern, 1);
        assertArrayEquals(pattern, shadowOf(vibrator).getPattern());
        assertEquals(1, shadowOf(vibrator).getRepeat());
        CommonFunction.cancelVibrate();
        assertFalse(shadowOf(vibrator).isVibrating());
    }

    @Test
    public void installTrackingIsKept() {
        // Before anything is stored, the referrer reads as "", not null.
        assertEquals("", CommonFunction.getInstallReferrer());
        // The setters accept both the application context and the activity, while the getters take
        // no context.
        CommonFunction.setInstallSource(activity.getApplicationContext(), "store");
        CommonFunction.setInstallCampain(activity, "winter");
        CommonFunction.setInstallReferrer(activity, "utm_source=friend");
        assertEquals("store", CommonFunction.getInstallSource());
        assertEquals("winter", CommonFunction.getInstallCampain());
        assertEquals("utm_source=friend", CommonFunction.getInstallReferrer());
    }

    @Test
    public void clipboardGetsText() {
        CommonFunction.CopyPasteboard("invite-42");
        // CopyPasteboard must put plain text on the system clipboard for getText to read it back.
        assertEquals("invite-42", activity.getSystemService(ClipboardManager.class).getText().toString());
    }

    @Test
    public void installApkOpensPackageArchive() {
        CommonFunction.InstallAPK("/sdcard/update.apk");
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals("file:///sdcard/update.apk", intent.getDataString());
        assertEquals("application/vnd.android.package-archive", intent.getType());
    }
}
