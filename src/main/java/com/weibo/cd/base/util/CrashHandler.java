/*
 * Installs a process-wide handler for uncaught exceptions that logs the crash in debuggable
 * builds, passes it on to the handler installed before it, and then kills the process. Only the
 * first init call creates the instance; later calls and their tags are ignored.
 */
package com.weibo.cd.base.util;

import android.os.Process;

import com.weibo.cd.base.BaseApplication;

public class CrashHandler implements Thread.UncaughtExceptionHandler {

    private String tag = null;
    private Thread.UncaughtExceptionHandler defaultHandler = null;
    private static CrashHandler instance = null;

    public static void init(String tag) {
        if (instance == null) {
            instance = new CrashHandler(tag);
        }
    }

    private CrashHandler(String tag) {
        this.tag = tag;

        // The previous default handler is saved before it is replaced, so crashes still reach it.
        defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(this);
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        if (ex != null) {
            if (AppUtil.isDebuggable()) {
                Logger.error(tag, ex);
            }
            defaultHandler.uncaughtException(thread, ex);
            Process.killProcess(Process.myPid());
        }
    }
}
