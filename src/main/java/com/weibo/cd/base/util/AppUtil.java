/*
 * Reads facts about the running app and device through the global BaseApplication.instance context
 * and caches some of them: the debuggable flag, the current process name, a hashed device id, the
 * screen size, the OS version and system properties. Cached values live in static fields, and a
 * field is filled again only while it is null or empty. getDeviceId builds on getImei and
 * getAndroidId, isMainProcess builds on getProcessName, and isMiui builds on getSystemProperty,
 * which runs the getprop shell command. BaseApplication.instance must be set before any method
 * that uses it is called.
 */
package com.weibo.cd.base.util;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Process;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import androidx.core.app.ActivityCompat;

import com.weibo.cd.base.BaseApplication;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.List;

public final class AppUtil {

    /**
     * Boxed so that null means not yet read; isDebuggable fills it on the first call.
     */
    private static Boolean debuggable;
    private static String deviceId;
    private static String imei;
    private static String androidId;

    public static boolean isDebuggable() {
        if (debuggable == null) {
            // The flag comes from the manifest and cannot change while the process runs, so
            // reading it once is enough.
            debuggable = (BaseApplication.instance.getApplicationInfo() != null
                    && (BaseApplication.instance.getApplicationInfo().flags
                    & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
        }
        return debuggable;
    }

    // main process
    public static boolean isMainProcess() {
        try {
            // Compares the package name with this process's name. The main process carries the
            // package name, while a process declared with a suffix such as ":remote" is named
            // package plus suffix and does not match.
            PackageInfo pi = BaseApplication.instance.getPackageManager().getPackageInfo(
                    BaseApplication.instance.getPackageName(), 0);
            String packageName = pi.packageName;
            if (!TextUtils.isEmpty(packageName)) {
                String processName = getProcessName();
                if (packageName.equals(processName)) {
                    return true;
                }
            }
        } catch (Throwable throwable) {
            // Any failure is logged and counts as not the main process; a null process name also
            // ends in false.
            Logger.error("AppUtil", throwable);
        }
        return false;
    }

    public static String getProcessName() {
        // Finds this process by its pid in the running process list. Returns null when the
        // ActivityManager or the list is unavailable, or when no entry matches.
        int mid = Process.myPid();
        ActivityManager mActivityManager = (ActivityManager) BaseApplication.instance.getSystemService(Context.ACTIVITY_SERVICE);
        if (mActivityManager != null) {
            List<ActivityManager.RunningAppProcessInfo> processInfoList = mActivityManager.getRunningAppProcesses();
            if (processInfoList == null) {
                return null;
            }
            for (ActivityManager.RunningAppProcessInfo process : processInfoList) {
                if (process.pid == mid) {
                    return process.processName;
                }
            }
        }
        return null;
    }

    /**
     * Trimming clears Glide's caches, which only the main process fills.
     */
    public static boolean isMemoryTrimAllowed() {
        return isMainProcess();
    }

    public static String getOsVersion() {
        return android.os.Build.VERSION.RELEASE;
    }

    // device id
    public static String getDeviceId() {
        // Computed once as the MD5 of the IMEI followed by the Android id, skipping either part
        // when it is empty. Once cached it stays fixed, even if a later getImei call would
        // succeed, for example after READ_PHONE_STATE is granted.
        if (TextUtils.isEmpty(deviceId)) {
            StringBuilder sb = new StringBuilder();
            // These locals shadow the fields of the same names; the getters fill those fields
            // themselves.
            String imei = getImei();
            if (!TextUtils.isEmpty(imei)) {
                sb.append(imei);
            }
            String androidId = getAndroidId();
            if (!TextUtils.isEmpty(androidId)) {
                sb.append(androidId);
            }
            deviceId = MD5Util.getMD5(sb.toString());
        }
        return deviceId;
    }

    // android id
    @SuppressLint("HardwareIds")
    public static String getAndroidId() {
        // Settings.Secure is read again on each call while the cached value is null or empty.
        if (TextUtils.isEmpty(androidId)) {
            androidId = Settings.Secure.getString(BaseApplication.instance.getContentResolver(), Settings.Secure.ANDROID_ID);
        }
        return androidId;
    }

    // imei
    public static String getImei() {
        if (TextUtils.isEmpty(imei)) {
            try {
                // Set to empty before the lookup so that a missing permission or TelephonyManager
                // leaves an empty string. Because empty counts as unset, the lookup runs again on
                // the next call.
                imei = "";
                Context context = BaseApplication.instance;
                // Without READ_PHONE_STATE the TelephonyManager is never queried.
                boolean isGranted = ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED;
                if (isGranted) {
                    TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                    if (tm != null) {
                        imei = tm.getDeviceId();
                    }
                }
            } catch (Throwable e) {
                // Any throwable, such as a SecurityException from the platform, resets the value
                // to empty and is logged.
                imei = "";
                Logger.error("AppUtil", e);
            }
        }
        return imei;
    }

    // screen size as height x width
    public static String getScreenResolution() {
        String resolution = "";
        WindowManager wm = (WindowManager) BaseApplication.instance.getSystemService(Context.WINDOW_SERVICE);
        // Returns an empty string when no WindowManager is available.
        if (wm != null) {
            Display d = wm.getDefaultDisplay();
            DisplayMetrics metrics = new DisplayMetrics();
            d.getMetrics(metrics);
            // Width is read from heightPixels and height from widthPixels. A portrait screen 1080
            // pixels wide and 1920 tall therefore yields 1920x1080.
            int width = metrics.heightPixels;
            int height = metrics.widthPixels;
            resolution = width + "x" + height;
        }
        return resolution;
    }

    // miui
    public static boolean isMiui() {
        final String KEY_MIUI_VERSION_NAME = "ro.miui.ui.version.name";
        String property = getSystemProperty(KEY_MIUI_VERSION_NAME);
        // Any non-empty value of the MIUI version property counts as MIUI; null from a failed read
        // counts as not MIUI.
        return !TextUtils.isEmpty(property);
    }

    // getprop xxx
    public static String getSystemProperty(String propName) {
        String line;
        BufferedReader input = null;
        try {
            // Runs getprop in a child process and keeps only the first output line; readLine
            // returns null if the command prints nothing.
            java.lang.Process p = Runtime.getRuntime().exec("getprop " + propName);
            input = new BufferedReader(new InputStreamReader(p.getInputStream()), 1024);
            line = input.readLine();
            input.close();
        } catch (IOException ex) {
            Logger.error("AppUtil", "Unable to read sysprop " + propName, ex);
            // An IOException from starting the command or from reading its output is logged and
            // returns null.
            return null;
        } finally {
            // Closing again in finally releases the reader when readLine throws; after a normal
            // read the second close has no further effect.
            if (input != null) {
                try {
                    input.close();
                } catch (IOException e) {
                    Logger.error("AppUtil", "Exception while closing InputStream", e);
                }
            }
        }
        return line;
    }
}
