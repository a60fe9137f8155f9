/*
 * Runs doInBackground on a worker thread and brackets it with onStart and onFinish, both posted to
 * the main thread. execute2 submits the task to the executor given at construction, or to the
 * shared TaskExecutor when none was given. Cancellation only sets a flag, through cancel or the
 * owner's ON_DESTROY: doInBackground runs to its end unless it polls isCancelled, and onFinish is
 * skipped.
 */
package com.weibo.cd.base.util.task;

import android.os.Handler;
import android.os.Looper;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.OnLifecycleEvent;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicBoolean;

public abstract class SimpleTask implements LifecycleObserver, Runnable {
    protected Handler handler = new Handler(Looper.getMainLooper());
    private Runnable startRunnable = this::onStart;
    /**
     * The flag is checked again here because cancel can happen after the post but before the main
     * thread runs this.
     */
    private Runnable finishRunnable = () -> {
        if (!this.cancelled.get()) {
            onFinish();
        }
    };
    protected AtomicBoolean cancelled = new AtomicBoolean(false);
    private ExecutorService executor = null;

    public SimpleTask() {
    }

    public SimpleTask(LifecycleOwner owner) {
        // A null owner is allowed; such a task is cancelled only by explicit cancel calls.
        if (owner != null) {
            owner.getLifecycle().addObserver(this);
        }
    }

    public SimpleTask(LifecycleOwner owner, ExecutorService executor) {
        if (owner != null) {
            owner.getLifecycle().addObserver(this);
        }
        this.executor = executor;
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    public final void onDestroy() {
        if(!cancelled.get()) {
            cancel();
        }
    }

    @Override
    public void run() {
        handler.post(startRunnable);
        // Runs on the executor thread; onStart is only posted, so it may run after this has
        // already begun.
        doInBackground();
        if (!cancelled.get()) {
            handler.post(finishRunnable);
        }
    }

    protected void onStart() { }

    protected abstract void doInBackground();

    protected void onFinish() { }

    public SimpleTask execute2() {
        if (executor != null) {
            executor.submit(this);
        } else {
            TaskExecutor.getInstance().submit(this);
        }
        return this;
    }

    public void cancel() {
        cancelled.set(true);
    }

    public boolean isCancelled() {
        return cancelled.get();
    }
}
