/*
 * Holds TaskFilter, a predicate that callers implement to accept or reject a Task.
 */
package com.weibo.cd.base.util.task;

public class TaskQueue {

    public interface TaskFilter {
        boolean apply(Task<?> task);
    }

}
