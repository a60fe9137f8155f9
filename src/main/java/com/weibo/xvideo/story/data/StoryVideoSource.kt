/*
 * Feeds a list of statuses page by page from getStatusList and caches the first two items for the
 * next start. The init block preloads the cached items into the base list. The first refresh keeps
 * the cached head item at position 0 in front of the fresh page; later refreshes replace the list,
 * and load-more pages append. A timestamp is stored once, after the first handled page, unless the
 * stored one is less than eight hours old.
 */
package com.weibo.xvideo.story.data

import androidx.lifecycle.LifecycleOwner
import com.weibo.cd.base.network.cache.CacheManager
import com.weibo.cd.base.network.cache.GetCallback
import com.weibo.cd.base.network.request.RxUtil
import com.weibo.cd.base.util.PreferenceUtil
import com.weibo.xvideo.data.entity.Status
import com.weibo.xvideo.data.response.StatusListResponse
import com.weibo.xvideo.data.source.BaseListDataSource
import com.weibo.xvideo.data.source.DataSourceCallback
import com.weibo.xvideo.module.manager.ApiService
import java.io.Serializable

class StoryVideoSource(owner: LifecycleOwner, callback: DataSourceCallback<Status>) : BaseListDataSource<Status, StatusListResponse>(owner, callback) {

    private var resetPending = 1
    private var firstPage = true

    override fun request(isLoadMore: Boolean) {
        // A refresh always starts from "-1"; load more continues from the base class cursor.
        ApiService.api.getStatusList("2", if (isLoadMore) cursor() else "-1", 10)
                .compose(RxUtil.ioToMainTransformer())
                .subscribe(createSubscriber(isLoadMore))
    }

    override fun handleData(list: MutableList<Status>?, isLoadMore: Boolean) {
        if (list != null) {
            if (!isLoadMore) {
                if (firstPage) {
                    firstPage = false
                    if (this.list.isNotEmpty()) {
                        // Example: with cached [A, B] and a page [C, A, D], removing A by equality
                        // gives [C, D], and inserting A gives [A, C, D], which then replaces the
                        // cached list.
                        list.remove(this.list[0])
                        list.add(0, this.list[0])
                        this.list.clear()
                    }
                } else {
                    this.list.clear()
                }
            }
            this.list.addAll(list)
            // Caches at most the first two items; with 5 items, subList(0, 2) keeps items 0 and 1.
            if (this.list.size <= 2) {
                CacheManager.getInstance().put(CACHE_KEY, this.list as Serializable)
            } else {
                CacheManager.getInstance().put(CACHE_KEY, ArrayList(this.list.subList(0, 2)) as Serializable)
            }
        }
        // Runs even for a null list, so the timestamp is written after the first handled response.
        if (resetPending == 1) {
            resetPending = 0
            PreferenceUtil.putLong(KEY_RESET, System.currentTimeMillis())
        }
    }

    companion object {
        const val CACHE_KEY = "key_story_cache"
        private const val KEY_RESET = "key_story_last_reset_time"
    }

    init {
        CacheManager.getInstance().get(CACHE_KEY, object : GetCallback<ArrayList<Status>> {
            override fun onSuccess(list: ArrayList<Status>?) {
                list?.let { this@StoryVideoSource.list.addAll(it) }
            }
        })
        // 8 * 3600 * 1000 is 28,800,000 ms, or eight hours; a stored time newer than that clears
        // resetPending so no new timestamp is written.
        if (System.currentTimeMillis() - PreferenceUtil.getLong(KEY_RESET) < 8 * 3600 * 1000) {
            resetPending = 0
        }
    }
}
