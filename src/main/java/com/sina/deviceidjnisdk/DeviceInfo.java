/*
 * Reads the phone device id, the subscriber id and the Wi-Fi MAC address, each behind a runtime
 * permission check, and turns every missing value into an empty string so callers can pass or join
 * them without null checks.
 */
package com.sina.deviceidjnisdk;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;

class DeviceInfo {

    public static String getPhoneDeviceId(Context context) {
        String deviceId = "";
        // Without READ_PHONE_STATE the TelephonyManager is never queried and the result stays "".
        if (hasPermission(context, "android.permission.READ_PHONE_STATE")) {
            TelephonyManager phoneManager = (TelephonyManager) context
                    .getSystemService(Context.TELEPHONY_SERVICE);
            deviceId = phoneManager.getDeviceId();
        }
        if (null == deviceId) deviceId = "";
        return deviceId;
    }

    public static String getWifiMacAddress(Context context) {
        String mac = "";
        if (hasPermission(context, "android.permission.ACCESS_WIFI_STATE")) {
            // The Wi-Fi service is fetched from the application context rather than from the
            // context passed in.
            WifiManager wifi = (WifiManager) context
                    .getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            WifiInfo info = wifi.getConnectionInfo();
            mac = info.getMacAddress();
        }
        // 如果返回的是null，则返回空字符串
        if (mac == null) {
            mac = "";
        }
        return mac;
    }

    private static Boolean hasPermission(Context context, String permission) {
        boolean have = false;
        PackageManager pm = context.getPackageManager();
        // Checks the permission against the caller's own package name; any result other than
        // PERMISSION_GRANTED counts as denied.
        int perNo = pm.checkPermission(permission, context.getPackageName());
        have = (perNo == PackageManager.PERMISSION_GRANTED);
        return have;
    }

    public static String getSubscriberId2(Context context) {
        String deviceId = "";
        if (hasPermission(context, "android.permission.READ_PHONE_STATE")) {
            TelephonyManager phoneManager = (TelephonyManager) context
                    .getSystemService(Context.TELEPHONY_SERVICE);
            deviceId = phoneManager.getSubscriberId();
        }
        if (null == deviceId) deviceId = "";
        return deviceId;
    }

}
