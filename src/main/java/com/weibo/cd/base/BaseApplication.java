/*
 * Application that keeps a static reference to itself, tracks BaseActivity instances in creation
 * order, and clears Glide's memory cache under memory pressure when AppUtil allows it.
 * BaseActivity adds itself in onCreate and removes itself in onDestroy, so the list holds
 * activities that were created and not yet destroyed.
 */
package com.weibo.cd.base;

import android.app.Activity;
import android.app.Application;
import android.content.Context;

import androidx.annotation.NonNull;

import com.bumptech.glide.Glide;
import com.weibo.cd.base.util.AppUtil;

import java.util.ArrayList;

public class BaseApplication extends Application {
    public static BaseApplication instance;
    private final ArrayList<BaseActivity> activities = new ArrayList<>();

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Set here, before onCreate, so the instance can be used as early as possible.
        instance = this;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        if (AppUtil.isMemoryTrimAllowed()) {
            Glide.get(this).clearMemory();
        }
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        // Only the UI-hidden trim level clears the cache; all other levels are ignored.
        if (AppUtil.isMemoryTrimAllowed() && level == TRIM_MEMORY_UI_HIDDEN) {
            Glide.get(this).clearMemory();
        }
    }

    public boolean hasActivities() {
        return activities.size() > 0;
    }

    public void addActivity(@NonNull BaseActivity activity) {
        activities.add(activity);
    }

    public void removeActivity(@NonNull BaseActivity activity) {
        activities.remove(activity);
    }

    public BaseActivity getTopActivity() {
        BaseActivity activity;
        // Scans from the newest entry backwards and skips finishing or destroyed activities;
        // returns null when none qualify.
        for (int i = activities.size() - 1; i >= 0; i--) {
            activity = activities.get(i);
            if (!activity.isFinishing() && !activity.isDestroyedCompat()) {
                return activity;
            }
        }
        return null;
    }

    public void finishAllActivities() {
        Activity activity;
        // Iterating backwards keeps the indices valid while removing; activities already finishing
        // stay listed until their own onDestroy removes them.
        for (int i = activities.size() - 1; i >= 0; i--) {
            activity = activities.get(i);
            if (activity.isFinishing()) {
                continue;
            }
            activities.remove(i);
            activity.finish();
        }
    }

}
