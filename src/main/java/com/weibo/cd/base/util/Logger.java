/*
 * Thin static wrappers over android.util.Log, one per level, with overloads that take a Throwable;
 * the overloads without a tag log under TAG.
 */
package com.weibo.cd.base.util;

import android.util.Log;

/**
 * Writes to the Android log under the caller's tag; calls without a tag use "Logger".
 */
public final class Logger {
    private static final String TAG = "Logger";

    public static void verbose(String tag, String msg) {
        Log.v(tag, msg);
    }

    public static void debug(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void info(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void warn(String tag, String msg) {
        Log.w(tag, msg);
    }

    public static void warn(String tag, Throwable tr) {
        Log.w(tag, tr);
    }

    public static void warn(Throwable tr) {
        Log.w(TAG, tr);
    }

    public static void error(String tag, String msg) {
        Log.e(tag, msg);
    }

    public static void error(String tag, String msg, Throwable tr) {
        Log.e(tag, msg, tr);
    }

    public static void error(String tag, Throwable tr) {
        // String.valueOf puts the throwable's toString, its class name and message, in the log
        // message, and gives "null" for a null argument.
        Log.e(tag, String.valueOf(tr), tr);
    }

    /**
     * Routes through the tagged overload so both share the same message format.
     */
    public static void error(Throwable tr) {
        error(TAG, tr);
    }
}
