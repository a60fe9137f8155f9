/*
 * Builds a device identifier by collecting phone, subscriber and Wi-Fi values through DeviceInfo
 * and passing them, with the context, to a native method from the library loaded when the class is
 * initialised.
 */
package com.sina.deviceidjnisdk;

import android.content.Context;

public class DeviceId implements IDeviceId {

    static {
        // Runs once when the class is first used, so getDeviceIdNative is bound before any
        // instance can call it.
        System.loadLibrary("weibosdkcore");
    }

    private Context mContext;

    protected DeviceId(Context context) {
        mContext = context.getApplicationContext();
    }

    /**
     * The id for this context, the form PreferenceUtil.getDeviceIdFormWeibo calls by reflection.
     */
    public static String getDeviceId(Context context) {
        return new DeviceId(context).getDeviceId();
    }

    @Override
    public String getDeviceId() {
        String imei = DeviceInfo.getPhoneDeviceId(mContext);
        String imsi = DeviceInfo.getSubscriberId2(mContext);
        String mac = DeviceInfo.getWifiMacAddress(mContext);
        String deviceId = this.getDeviceIdNative(mContext, imei, imsi, mac);
        return deviceId;
    }

    private String genCheckId(String imei, String imsi, String mac) {
        String result = imei + imsi + mac;
        return result;
    }

    private native String getDeviceIdNative(Context context, String imei, String imsi, String mac);

}
