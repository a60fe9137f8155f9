/*
 * Static helpers the push SDK uses to describe the device and to reach the app's own components.
 * sendCommand checks PushServiceChecker and builds an intent that carries the command code on
 * channel 0. For the new service it broadcasts that intent within the package. Otherwise
 * resolveServiceIntent makes it explicit and startService starts it, logging a failure instead of
 * throwing. sendMsgBroadcast delivers SDK messages to the app's receiver, and Metadata reads
 * manifest meta-data as text.
 */
package com.sina.push.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Parcelable;
import android.provider.Settings;

import com.sina.push.model.Command;
import com.sina.push.service.SinaPushNewService;
import com.sina.push.service.SinaPushService;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class AppUtils {

    public static String getClientUa(Context context) {
        // Built from Build constants only. For example, manufacturer X, model Y and release 13
        // give "X-Y__android__13".
        return Build.MANUFACTURER + "-" + Build.MODEL + "__android__" + Build.VERSION.RELEASE;
    }

    public static String getLang(Context context) {
        return Locale.getDefault().toString();
    }

    public static String getDeviceMac(Context context) {
        // Any exception here, such as a missing Wi-Fi service or null connection info, yields an
        // empty string rather than reaching the caller.
        try {
            WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            String mac = wifi.getConnectionInfo().getMacAddress();
            return mac == null ? "" : mac;
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * The device's ANDROID_ID, empty when there is none.
     */
    public static String getDeviceSerial(Context context) {
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        return id == null ? "" : id;
    }

    /**
     * True inside the Weibo client (com.sina.weibo and its g3 and lite packages).
     */
    public static boolean isWeiboApp(Context context) {
        // This is a prefix test, so any package name that begins with this text counts.
        return context.getPackageName().startsWith("com.sina.weibo");
    }

    public static String arrayToString(String[] array) {
        return Arrays.toString(array);
    }

    /**
     * Big-endian value of up to four bytes.
     */
    public static int bytesToInt(byte[] bytes) {
        // An empty array gives 0.
        int value = 0;
        for (byte b : bytes) {
            // Each step shifts in one byte. For {0x01, 0x02}: 1, then (1 << 8) | 2 = 258. The &
            // 0xFF stops a negative byte from sign-extending, so 0xFF adds 255, not -1. With more
            // than four bytes, the leading ones are shifted out.
            value = (value << 8) | (b & 0xFF);
        }
        return value;
    }

    /**
     * Makes a service action intent explicit: the app's own service declaring the action, or the
     * app's package when none does.
     */
    public static Intent resolveServiceIntent(Context context, Intent intent) {
        // Working on a copy leaves the caller's intent unchanged.
        Intent explicit = new Intent(intent);
        // The query uses the implicit intent. The first match from this app's package wins, and
        // services of other packages are passed over.
        List<ResolveInfo> services = context.getPackageManager().queryIntentServices(intent, 0);
        for (ResolveInfo info : services) {
            if (context.getPackageName().equals(info.serviceInfo.packageName)) {
                return explicit.setClassName(info.serviceInfo.packageName, info.serviceInfo.name);
            }
        }
        // Without a match, the package restriction still keeps resolution inside the app.
        return explicit.setPackage(context.getPackageName());
    }

    public static void startService(Context context, Intent intent) {
        try {
            // Starting a service can throw at runtime, for example when background starts are
            // refused, so the failure is only logged.
            context.startService(intent);
        } catch (RuntimeException e) {
            LogUtil.error("startService failed: " + intent, e);
        }
    }

    @SuppressWarnings("deprecation")
    public static boolean isPushServiceAlive(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningServiceInfo> running = am.getRunningServices(Integer.MAX_VALUE);
        for (ActivityManager.RunningServiceInfo info : running) {
            String name = info.service.getClassName();
            // A match needs this app's package and one of the two push service class names.
            if (context.getPackageName().equals(info.service.getPackageName())
                    && (SinaPushService.class.getName().equals(name) || SinaPushNewService.class.getName().equals(name))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Broadcasts a push SDK message to the app's receiver ("com.sina.push.msg.broadcast." + appid),
     * with the message kind in the "action" extra.
     */
    public static void sendMsgBroadcast(Context context, String appId, int action, String key, Parcelable value) {
        // The action is per appid, so each app's receiver gets only its own messages.
        Intent intent = new Intent("com.sina.push.msg.broadcast." + appId);
        // The package restriction keeps the broadcast inside the app.
        intent.setPackage(context.getPackageName());
        intent.putExtra("action", action);
        intent.putExtra(key, value);
        context.sendBroadcast(intent);
    }

    /**
     * Sends a command to the running push service the way PushManager does.
     */
    public static void sendCommand(Context context, int code) {
        PreferenceUtil preferences = PreferenceUtil.getInstance(context);
        boolean newService = PushServiceChecker.isNewService(context);
        // The new service listens on an action derived from the appid. The old one uses the action
        // stored in preferences.
        Intent intent = new Intent(newService ? "com.sina.new.pushservice.adapter.action." + preferences.getAppid()
                : preferences.getServiceAction());
        intent.putExtra(Command.KEY_COMMAND_CHANNEL, 0);
        intent.putExtra(Command.KEY_COMMAND, code);
        if (newService) {
            intent.setPackage(context.getPackageName());
            context.sendBroadcast(intent);
        } else {
            // The old service is reached by starting it, with the intent made explicit first.
            startService(context, resolveServiceIntent(context, intent));
        }
    }

    public static class Metadata {
        /**
         * A meta-data value of the app as text (a number such as an appid is stored as a number);
         * empty when missing.
         */
        public static String getString(Context context, String key) {
            try {
                ApplicationInfo info = context.getPackageManager()
                        .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
                // Bundle.get returns the stored object of any type. String.valueOf then turns,
                // say, an Integer 12345 into "12345". A missing bundle or key gives an empty
                // string.
                Object value = info.metaData == null ? null : info.metaData.get(key);
                return value == null ? "" : String.valueOf(value);
            } catch (PackageManager.NameNotFoundException e) {
                return "";
            }
        }
    }
}
