/*
 * Writes SDK log lines under one tag, "SinaPush" until initTag changes it to "SinaPush_" plus the
 * appid. The on() check runs at each call, so toggling the flags takes effect at once.
 */
package com.sina.push.utils;

import android.util.Log;

import com.sina.push.datacenter.PushConfig;

/**
 * SDK log: verbose to warning only while PushConfig.logEnabled (or DEBUGB) is on, errors always.
 */
public class LogUtil {
    public static boolean DEBUGB = false;
    private static String tag = "SinaPush";

    public static void initTag(String appid) {
        tag = "SinaPush_" + appid;
    }

    private static boolean on() {
        return PushConfig.logEnabled || DEBUGB;
    }

    public static void verbose(String msg) {
        // String.valueOf makes a null message print as "null".
        if (on()) Log.v(tag, String.valueOf(msg));
    }

    public static void debug(String msg) {
        if (on()) Log.d(tag, String.valueOf(msg));
    }

    public static void info(String msg) {
        if (on()) Log.i(tag, String.valueOf(msg));
    }

    public static void warning(String msg) {
        if (on()) Log.w(tag, String.valueOf(msg));
    }

    public static void error(String msg) {
        Log.e(tag, String.valueOf(msg));
    }

    public static void error(String msg, Throwable e) {
        Log.e(tag, String.valueOf(msg), e);
    }
}
