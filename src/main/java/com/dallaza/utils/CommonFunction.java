/*
 * Static helpers that give the rest of the app access to Android device, package, network,
 * storage, vibration, clipboard and store features, mostly through the context returned by
 * AppActivity.getContext(). Two pieces of static state are shared: CurrentAppChannel, set by
 * setAppChannel and read by openMarket, and GAdvertisingId, filled by a background thread from
 * requestAdvertisingIdFromDevice and read by getAdvertisingId. Install attribution values and the
 * fallback device id all live in one private preferences file, written by saveToSharedPreferences
 * and read by getFromSharedPreferences.
 */
package com.dallaza.utils;

import android.app.ActivityManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Vibrator;
import android.provider.Settings;
import android.util.Log;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.dallaza.heroes.cpp.AppActivity;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.List;
import java.util.Locale;

public class CommonFunction {

    /**
     * Name of the single preferences file. Every read and write in this class opens it in private
     * mode, so setters and getters see the same entries.
     */
    static final String PreferenceKey = "com.aemobile.games.casino.PREFERENCE_FILE_KEY";
    /**
     * The three install keys are written by the setInstall methods and read by the getInstall
     * methods. UDIDKey is used only by getUDID.
     */
    static final String SourceKey = "InstallSourceKey";
    static final String CampainKey = "InstallCampainKey";
    static final String ReferrerKey = "InstallReferrerKey";
    static final String UDIDKey = "DeviceUDIDKey";

    /**
     * Read only by openMarket when the channel is AMAZON, where it becomes the asin query value.
     */
    static final String AmazonAppId = "YOUR_AMAZON_APP_ID";

    /**
     * Process-wide channel that starts as LUCKYO. It changes only through setAppChannel, and
     * openMarket reads it to pick the store URI.
     */
    public static EAppChannel CurrentAppChannel = EAppChannel.LUCKYO;

    /**
     * Each channel pairs a numeric code, used to select it from outside, with a description that
     * is logged when it is selected.
     */
    public static enum EAppChannel {
        LUCKYO(1, "Luckyo Casino"),
        AMAZON(2, "Amazon"),
        SAGA(3, "Casino Saga"),
        MOSHI(4, "Luckyo Casino For MoShi");

        private int code;
        private String desc;

        EAppChannel(int code, String description) {
            this.code = code;
            this.desc = description;
        }

        public int getCode() {
            return code;
        }

        public String getDescription() {
            return desc;
        }

        /**
         * A linear scan over all four values. Codes 1 to 4 are unique, so the first match is the
         * only one. Any other code, such as 0 or 5, returns null, and callers must check for it.
         */
        public static EAppChannel getChannelByCode(int code) {
            for (EAppChannel channel : EAppChannel.values()) {
                if (channel.getCode() == code) {
                    return channel;
                }
            }
            return null;
        }
    }

    /**
     * An unknown code is ignored and the previous channel is kept. For example, setAppChannel(7)
     * leaves LUCKYO in place.
     */
    public static final void setAppChannel(int channel) {
        EAppChannel c = EAppChannel.getChannelByCode(channel);
        if (c != null) {
            CurrentAppChannel = c;
            Log.d("SetChannel", c.getDescription());
        }
    }

    /**
     * Stays "" until the background lookup succeeds. It is written from that worker thread and
     * read from whatever thread calls getAdvertisingId.
     */
    private static String GAdvertisingId = "";

    /**
     * The lookup runs on a new thread on every call because the library call blocks. Any exception
     * is printed and leaves the previous value unchanged.
     */
    public static void requestAdvertisingIdFromDevice() {
        Thread thread = new Thread(new Runnable() {

            @Override
            public void run() {
                try {
                    AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(AppActivity.getContext());
                    GAdvertisingId = adInfo.getId();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        thread.start();
    }

    /**
     * Returns "" until a thread started by requestAdvertisingIdFromDevice has finished
     * successfully, so callers must accept an empty result.
     */
    public static String getAdvertisingId() {
        return GAdvertisingId;
    }

    /**
     * Returns ANDROID_ID when it passes the checks below. Otherwise it returns a random id created
     * on the first such call and reused after that. Example: when ANDROID_ID is null, the first
     * call generates and stores an id, and the second call reads the same id back.
     */
    public static final String getUDID() {
        String device_unique_id = Settings.Secure.getString(AppActivity.getContext().getContentResolver(), Settings.Secure.ANDROID_ID);
        // fall back to a random id when the android id is missing, too short or the known shared value
        if (device_unique_id == null || device_unique_id.equals("9774d56d682e549c") || device_unique_id.length() < 15) {
            // The random id is made once and kept in the preferences, so later calls return it.
            device_unique_id = getFromSharedPreferences(AppActivity.getContext(), CommonFunction.UDIDKey);
            // An empty string means nothing is stored yet, because getFromSharedPreferences
            // returns "" both for a missing key and for a failed read.
            if (device_unique_id.isEmpty()) {
                SecureRandom random = new SecureRandom();
                // This is 64 random bits in hex, up to 16 digits with no zero padding, so a value
                // below 2^60 prints 15 or fewer.
                device_unique_id = new BigInteger(64, random).toString(16);
                // Saved through commit, so the id is persisted before it is returned.
                saveToSharedPreferences(AppActivity.getContext(), CommonFunction.UDIDKey, device_unique_id);
            }
        }
        return device_unique_id;
    }


    /**
     * Returns "" when the package lookup throws or when versionName is null or empty. Exceptions
     * are logged, not rethrown.
     */
    public static final String getAppVersionName() {
        String versionName = "";
        String packageName = "";
        try {
            // ---get the package info---
            PackageManager pm = AppActivity.getContext().getPackageManager();
            packageName = AppActivity.getContext().getPackageName();
            int flags = 0;
            PackageInfo pi;

            // Flags of 0 request only the base package info, which already holds versionName and
            // versionCode.
            pi = pm.getPackageInfo(packageName, flags);
            versionName = pi.versionName;
            if (versionName == null || versionName.length() <= 0) {
                versionName = "";
            }
        } catch (Exception e) {
            Log.e("getAppVersionName", "Exception", e);
        }
        return versionName;
    }

    /**
     * Returns 0 when the package lookup fails.
     */
    public static final int getAppVersionCode() {
        int versionCode = 0;
        String packageName = "";
        try {
            // ---get the package info---
            PackageManager pm = AppActivity.getContext().getPackageManager();
            packageName = AppActivity.getContext().getPackageName();

            int flags = 0;
            PackageInfo pi = pm.getPackageInfo(packageName, flags);
            versionCode = pi.versionCode;
        } catch (Exception e) {
            Log.e("getAppVersionCode", "Exception", e);
        }
        return versionCode;
    }

    /**
     * Reads the label the package manager reports for this package. Returns "" on any exception.
     */
    public static final String getAppName() {
        String appName = "";
        try {
            Context context = AppActivity.getContext();
            PackageManager packageManager = context.getPackageManager();
            ApplicationInfo applicationInfo;

            applicationInfo = packageManager.getApplicationInfo(context.getPackageName(), 0);

            appName = packageManager.getApplicationLabel(applicationInfo).toString();
            if (appName == null || appName.length() <= 0) {
                appName = "";
            }
        } catch (Exception e) {
            Log.e("getAppName", "Exception", e);
        }
        return appName;
    }

    /**
     * True only when at least one running task is reported and the package of its top activity
     * equals this app's package.
     */
    public static boolean isTopActivity(Context context) {
        String packageName = context.getPackageName();

        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> taskInfo = activityManager.getRunningTasks(1);
        // The size check comes first so that get(0) is never called on an empty list.
        return taskInfo.size() > 0 && packageName.equals(taskInfo.get(0).topActivity.getPackageName());
    }

    /**
     * Returns the same release string as getOSVersion.
     */
    public static final String getSdkVersion() {
        return android.os.Build.VERSION.RELEASE;
    }

    public static final String getDeviceMode() {
        return Build.MODEL;
    }

    public static final String getDeviceBrand() {
        return Build.BRAND;
    }

    public static final String getDeviceVendor() {
        return Build.MANUFACTURER;
    }

    public static final String getOSVersion() {
        return android.os.Build.VERSION.RELEASE;
    }

    public static final void openMarket() {
        String address = "market://details?id=" + AppActivity.getContext().getPackageName();
        if (CurrentAppChannel == EAppChannel.AMAZON) {
            address = "amzn://apps/android?asin=" + AmazonAppId;
        }
        Intent marketIntent = new Intent();
        marketIntent.setAction(Intent.ACTION_VIEW);
        marketIntent.setData(Uri.parse(address));
        // NEW_TASK is needed here because startActivity is called on a context that may not be an
        // Activity.
        marketIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        AppActivity.getContext().startActivity(marketIntent);
    }

    /**
     * Returns the CasinoLog folder under external storage and creates it if it is missing. Returns
     * "" only when mkdirs fails. An existing folder is returned with no further checks.
     */
    public static final String getDownloadDir() {
        String path = Environment.getExternalStorageDirectory() + "/CasinoLog";
        File folder = new File(path);
        boolean isSuccess = true;
        if (!folder.exists()) {
            Log.d("CasinoDebug", "folder is not exists, create dir!");
            isSuccess = folder.mkdirs();
        }
        if (!isSuccess) {
            path = "";
        }
        return path;
    }

    /**
     * Only builds the path, with a trailing slash. Nothing is created or checked.
     */
    public static final String getExpansionFileDir() {
        String path = Environment.getExternalStorageDirectory() + "/Android/data/"
                + AppActivity.getContext().getPackageName() + "/";
        Log.d("CasinoDebug", "ExpansionFile folder is:" + path);
        return path;
    }

    /**
     * Reads only the first line of /proc/meminfo, expected to look like "MemTotal: 2048000 kB".
     * Splitting on whitespace puts the number in fields[1]. That value is 2000 MB, so this returns
     * false. Returns false on IOException.
     */
    public static final boolean IsASmallRamMemoryDevice() {
        //get the system ram memory
        boolean IsASmallRamDevice = false;
        String memInfoPath = "/proc/meminfo";
        try {
            FileReader fileReader = new FileReader(memInfoPath);
            BufferedReader bufferedReader = new BufferedReader(fileReader, 8192);
            String line = bufferedReader.readLine();
            String fields[] = line.split("\\s+");
            // Logs each field, using the whole line as the log tag.
            for (int i = 0; i < fields.length; i++) {
                Log.i(line, fields[i] + "\t");
            }

            //the first line holds the total ram size in kB
            long totalMemoryMB = Integer.parseInt(fields[1]) / 1024;
            bufferedReader.close();

            if (totalMemoryMB <= 1500) {
                IsASmallRamDevice = true;
            }
        } catch (IOException e) {
        }

        return IsASmallRamDevice;
    }

    /**
     * Uses the same first-line parsing as IsASmallRamMemoryDevice, but returns the MB value
     * itself, or 0 on IOException.
     */
    public static final int getDeviceRAMMemory() {
        int totalMemoryMB = 0;
        String memInfoPath = "/proc/meminfo";
        try {
            FileReader fileReader = new FileReader(memInfoPath);
            BufferedReader bufferedReader = new BufferedReader(fileReader, 8192);
            String line = bufferedReader.readLine();
            String fields[] = line.split("\\s+");
            for (int i = 0; i < fields.length; i++) {
                Log.i(line, fields[i] + "\t");
            }

            //the first line holds the total ram size in kB
            totalMemoryMB = Integer.parseInt(fields[1]) / 1024;
            bufferedReader.close();
        } catch (IOException e) {
        }

        return totalMemoryMB;
    }

    /**
     * availMem is in bytes and is divided by 1 MiB with truncation. For example, 3221225472 bytes
     * gives 3072.
     */
    public static int getAvailableMemory() {// 获取android当前可用内存大小
        ActivityManager am = (ActivityManager) AppActivity.getContext().getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        am.getMemoryInfo(mi);
        return (int) (mi.availMem / (1024 * 1024));
    }

    /**
     * False when there is no active network at all, and also when the active network is not of
     * Wi-Fi type.
     */
    public static final boolean isWifi() {
        ConnectivityManager connectivityManager = (ConnectivityManager) AppActivity.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetInfo != null && activeNetInfo.getType() == ConnectivityManager.TYPE_WIFI;
    }

    /**
     * The time is in milliseconds.
     */
    public static final void vibrate(long time) {
        Vibrator v = (Vibrator) AppActivity.getContext().getSystemService(Context.VIBRATOR_SERVICE);
        v.vibrate(time);
    }

    /**
     * Pattern entries alternate off and on durations in milliseconds. repeat is the index to loop
     * from, or -1 to play once.
     */
    public static final void vibrateWithPattern(long[] pattern, int repeat) {
        Vibrator v = (Vibrator) AppActivity.getContext().getSystemService(Context.VIBRATOR_SERVICE);
        v.vibrate(pattern, repeat);
    }

    /**
     * Stops any vibration currently running, including looping patterns started by
     * vibrateWithPattern.
     */
    public static final void cancelVibrate() {
        Vibrator v = (Vibrator) AppActivity.getContext().getSystemService(Context.VIBRATOR_SERVICE);
        v.cancel();
    }

    /**
     * The ISO country code of the default locale, which can be "" when the locale has no country.
     */
    public static final String getCountry() {
        return Locale.getDefault().getCountry();
    }

    /**
     * The getters read through the application context and return "" when the value was never set.
     */
    public static final String getInstallSource() {
        return getFromSharedPreferences(AppActivity.getAppActivity().getApplicationContext(), CommonFunction.SourceKey);
    }

    public static final String getInstallCampain() {
        return getFromSharedPreferences(AppActivity.getAppActivity().getApplicationContext(), CommonFunction.CampainKey);
    }

    public static final String getInstallReferrer() {
        return getFromSharedPreferences(AppActivity.getAppActivity().getApplicationContext(), CommonFunction.ReferrerKey);
    }

    /**
     * The setters use the caller's context. They still reach the same file, because the file name,
     * not the context, selects it.
     */
    public static final void setInstallSource(Context context, String source) {
        saveToSharedPreferences(context, CommonFunction.SourceKey, source);
    }

    public static final void setInstallCampain(Context context, String campain) {
        saveToSharedPreferences(context, CommonFunction.CampainKey, campain);
    }

    public static final void setInstallReferrer(Context context, String referrer) {
        saveToSharedPreferences(context, CommonFunction.ReferrerKey, referrer);
    }

    /**
     * A new Editor is made on every call, and commit writes synchronously, so the value is on disk
     * when this returns.
     */
    public static final void saveToSharedPreferences(Context context, String key, String value) {
        SharedPreferences sharedPref = context.getSharedPreferences(
                CommonFunction.PreferenceKey, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString(key, value);
        editor.commit();
    }

    /**
     * Any exception is swallowed, so a missing key and a failed read both return "".
     */
    public static final String getFromSharedPreferences(Context context, String key) {
        String s = "";
        try {
            SharedPreferences sharedPref = context.getSharedPreferences(
                    CommonFunction.PreferenceKey, Context.MODE_PRIVATE);
            s = sharedPref.getString(key, "");
        } catch (Exception e) {
        }

        return s;
    }

    /**
     * childDir is appended directly to the storage path, so it needs a leading slash, for example
     * "/Logs". Returns "" when storage is not mounted or mkdirs fails.
     */
    public static final String getSDCardChildDir(String childDir) {
        String fullChildDir = "";

        //获取外部存储的状态
        String state = android.os.Environment.getExternalStorageState();
        //判断外部的SD卡是否挂载上
        if (state.equals(android.os.Environment.MEDIA_MOUNTED)) {
            //得到外部存储文件夹目录
            File out = android.os.Environment.getExternalStorageDirectory();
            fullChildDir = out + childDir;

            boolean isSuccess = true;
            File folder = new File(fullChildDir);
            if (!folder.exists()) {
                Log.d("Shark Debug Info", "folder is not exists, create dir!");
                isSuccess = folder.mkdirs();
            }
            if (!isSuccess) {
                fullChildDir = "";
            }
        }
        return fullChildDir;
    }

    public static final void CopyPasteboard(String copyText) {
        ClipboardManager clip = (ClipboardManager) AppActivity.getContext().getSystemService(Context.CLIPBOARD_SERVICE);
        // Replaces the clipboard contents with the given plain text.
        clip.setText(copyText);
    }

    /**
     * 下载好的apk文件安装选择界面
     */
    public static void InstallAPK(String apkFile) {
        // The path becomes a file URI typed as an Android package archive. NEW_TASK is set because
        // the context may not be an Activity.
        Intent intent = new Intent();
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setDataAndType(Uri.fromFile(new File(apkFile)), "application/vnd.android.package-archive");
        AppActivity.getContext().startActivity(intent);
    }

}
