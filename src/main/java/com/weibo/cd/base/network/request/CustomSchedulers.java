/*
 * Supplies an RxJava scheduler bound to the Android main looper that posts asynchronous messages,
 * routed through RxAndroidPlugins so any registered init or override hooks are applied.
 */
package com.weibo.cd.base.network.request;

import android.os.Looper;

import io.reactivex.Scheduler;
import io.reactivex.android.plugins.RxAndroidPlugins;
import io.reactivex.android.schedulers.AndroidSchedulers;

/**
 * Provides a scheduler that runs work asynchronously on the main thread.
 */

public class CustomSchedulers {
    /**
     * Built once when the class loads; an init hook registered with RxAndroidPlugins before then
     * can replace the supplied scheduler.
     */
    private final static Scheduler mainThreadScheduler = RxAndroidPlugins.initMainThreadScheduler(() -> createMainScheduler());

    private static Scheduler createMainScheduler() throws Exception {
        return MainHolder.mainScheduler;
    }

    private static final class MainHolder {
        final static Scheduler mainScheduler = AndroidSchedulers.from(Looper.getMainLooper(), true);
    }

    public static Scheduler getMainThreadScheduler() {
        // Runs on every call, so an override hook set later still takes effect.
        return RxAndroidPlugins.onMainThreadScheduler(mainThreadScheduler);
    }

}
