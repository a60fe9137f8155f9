/*
 * Empty abstract base for tasks that must be comparable to one another.
 */
package com.weibo.cd.base.util.task;

public abstract class Task<T> implements Comparable<Task<T>> {

}
