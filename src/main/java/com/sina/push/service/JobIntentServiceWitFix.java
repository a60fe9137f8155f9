package com.sina.push.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.sina.push.task.TaskExecutor;
import com.sina.push.utils.AppUtils;
import com.sina.push.utils.LogUtil;

import java.util.concurrent.ExecutorService;

/**
 * A service that runs its work intents one after another on a worker thread, like
 * JobIntentService, and stops when the last one is done. The fix: a work item that throws is
 * logged instead of taking the process down.
 */
public abstract class JobIntentServiceWitFix extends Service {
    private ExecutorService worker;

    public static void enqueueWork(Context context, Class<?> cls, int jobId, Intent work) {
        AppUtils.startService(context, new Intent(work).setClass(context, cls));
    }

    protected abstract void onHandleWork(Intent intent);

    @Override
    public void onCreate() {
        super.onCreate();
        worker = TaskExecutor.single(getClass().getSimpleName());
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, final int startId) {
        if (intent != null) {
            worker.execute(() -> {
                try {
                    onHandleWork(intent);
                } catch (RuntimeException e) {
                    LogUtil.error("onHandleWork failed", e);
                }
                stopSelf(startId);
            });
        }
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        worker.shutdown();
        super.onDestroy();
    }
}
