package com.weibo.xvideo.data.source

import androidx.lifecycle.LifecycleOwner
import com.weibo.xvideo.common.net.HttpResultSubscriber

/**
 * A paged list kept beyond one screen: holds the loaded items and the next cursor, and reports
 * each page to its callbacks. Subclasses make the request and subscribe with createSubscriber.
 */
abstract class BaseListDataSource<T, R : DataSourceResponse<T>>(
    private val owner: LifecycleOwner,
    callback: DataSourceCallback<T>
) {

    val list: MutableList<T> = ArrayList()
    private val callbacks = ArrayList<DataSourceCallback<T>>()
    // "-1" asks for the first page
    private var nextCursor = "-1"
    private var more = true

    init {
        callbacks.add(callback)
    }

    abstract fun request(isLoadMore: Boolean)

    fun cursor(): String = nextCursor

    fun setCursor(cursor: String) {
        nextCursor = cursor
        more = cursor.isNotEmpty() && cursor != "0"
    }

    fun hasMore(): Boolean = more

    fun lifecycleOwner(): LifecycleOwner = owner

    fun callbacks(): List<DataSourceCallback<T>> = callbacks

    fun addCallback(callback: DataSourceCallback<T>) {
        if (!callbacks.contains(callback)) callbacks.add(callback)
    }

    fun removeCallback(callback: DataSourceCallback<T>?) {
        callbacks.remove(callback)
    }

    /** Subscriber for a page: on success stores the cursor and items, then tells the callbacks. */
    protected fun createSubscriber(isLoadMore: Boolean): HttpResultSubscriber<R> {
        return HttpResultSubscriber(owner, { response ->
            if (response != null) {
                nextCursor = response.nextCursor ?: "0"
                more = response.hasMore()
            }
            val page = response?.getStatusIterable()?.toMutableList()
            handleData(page, isLoadMore)
            cacheList(list, isLoadMore)
            ArrayList(callbacks).forEach { it.onSuccess(page, isLoadMore) }
        }, { e ->
            ArrayList(callbacks).forEach { it.onFailed(e, isLoadMore) }
        })
    }

    /** A refresh replaces the held items, a load-more page is appended. */
    protected open fun handleData(list: MutableList<T>?, isLoadMore: Boolean) {
        if (!isLoadMore) this.list.clear()
        list?.let { this.list.addAll(it) }
    }

    protected open fun cacheList(list: List<T>?, loadMore: Boolean) {
    }

    /** Back to the first page, with no items and no callbacks. */
    fun reset() {
        onClear()
    }

    protected open fun onClear() {
        list.clear()
        callbacks.clear()
        nextCursor = "-1"
        more = true
    }
}
