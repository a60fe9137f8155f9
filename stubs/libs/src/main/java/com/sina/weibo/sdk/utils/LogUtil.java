// Stand-in for the Weibo SDK (com.sina.weibo.sdk) in this project: writes to the Android log.
package com.sina.weibo.sdk.utils;

import android.util.Log;

public final class LogUtil {
    private LogUtil() {}
    public static void i(String tag, String msg) { Log.i(tag, msg); }
}
