package com.weibo.cd.base.network.cache;

/**
 * Receives a value read from CacheManager: the stored value, or null when there is none.
 */
public interface GetCallback<T> {
    void onSuccess(T value);
}
