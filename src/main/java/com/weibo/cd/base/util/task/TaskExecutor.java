/*
 * Process-wide scheduled thread pool, created lazily under a lock on the first getInstance call,
 * with a core size of twice the processor count (eight cores give sixteen threads).
 */
package com.weibo.cd.base.util.task;

import java.util.concurrent.ScheduledThreadPoolExecutor;

public class TaskExecutor extends ScheduledThreadPoolExecutor {
    private static TaskExecutor instance;
    private static final Integer lock = 1;

    public static TaskExecutor getInstance() {
        synchronized (lock) {
            if (instance == null) {
                synchronized (lock) {
                    instance = new TaskExecutor();
                }
            }
        }
        return instance;
    }

    private TaskExecutor() {
        super(Runtime.getRuntime().availableProcessors() * 2);
    }
}
