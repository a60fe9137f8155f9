package com.weibo.xvideo.data.source

import androidx.lifecycle.LifecycleOwner
import com.weibo.xvideo.common.net.HttpResultSubscriber

/**
 * A paged list loaded from the API: holds the loaded items and the cursor of the next page, and
 * reports each page or failure to its callbacks. Subclasses make the request in request().
 */
abstract class BaseListDataSource<T, R : DataSourceResponse<T>>(private val owner: LifecycleOwner,
                                                                  callback: DataSourceCallback<T>) {

    private val data = mutableListOf<T>()
    private val callbacks = mutableListOf(callback)
    // "-1" asks for the first page; the server answers "0" (or nothing) after the last one
    private var cursor = "-1"
    private var hasMore = true

    abstract fun request(isLoadMore: Boolean)

    fun lifecycleOwner(): LifecycleOwner = owner

    fun dataList(): MutableList<T> = data

    fun callbacks(): List<DataSourceCallback<T>> = callbacks

    fun cursor(): String = cursor

    fun setCursor(cursor: String) {
        this.cursor = cursor
        hasMore = cursor.isNotEmpty() && cursor != "0"
    }

    fun hasMore(): Boolean = hasMore

    fun addCallback(callback: DataSourceCallback<T>) {
        if (!callbacks.contains(callback)) callbacks.add(callback)
    }

    fun removeCallback(callback: DataSourceCallback<T>?) {
        callbacks.remove(callback)
    }

    /**
     * Back to the first page with no items and no callbacks.
     */
    open fun reset() {
        data.clear()
        callbacks.clear()
        setCursor("-1")
    }

    /**
     * Takes a page into the held list: a reload replaces it, a further page is appended.
     */
    protected open fun handleData(list: MutableList<T>?, isLoadMore: Boolean) {
        if (!isLoadMore) data.clear()
        list?.let { data.addAll(it) }
    }

    protected fun createSubscriber(isLoadMore: Boolean): HttpResultSubscriber<R> =
            HttpResultSubscriber(owner, { response ->
                setCursor(response?.nextCursor ?: "")
                val list = response?.getStatusIterable()?.toMutableList()
                handleData(list, isLoadMore)
                callbacks.toList().forEach { it.onSuccess().invoke(list, isLoadMore) }
            }, { exception ->
                callbacks.toList().forEach { it.onFailed().invoke(exception, isLoadMore) }
            })
}
