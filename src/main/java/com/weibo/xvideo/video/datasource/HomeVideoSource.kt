/*
 * Pages a channel's video list from the API, keyed by cid, and copies each delivered page into a
 * per-channel disk cache that getCache reads back. getSimilarVideo extends the loaded list in
 * place: it inserts one related video after a given status, links it through repost and notifies
 * the listeners registered with addSimilarVideoCallback. onClear drops those listeners along with
 * the base list state.
 */
package com.weibo.xvideo.video.datasource

import androidx.collection.ArraySet
import androidx.lifecycle.LifecycleOwner
import com.weibo.cd.base.network.cache.CacheManager
import com.weibo.cd.base.network.cache.GetCallback
import com.weibo.cd.base.network.request.RxUtil
import com.weibo.xvideo.common.net.HttpResultSubscriber
import com.weibo.xvideo.data.entity.Status
import com.weibo.xvideo.data.response.StatusListResponse
import com.weibo.xvideo.data.source.BaseListDataSource
import com.weibo.xvideo.data.source.DataSourceCallback
import com.weibo.xvideo.module.manager.ApiService
import java.io.Serializable

class HomeVideoSource(
        owner: LifecycleOwner,
        callback: DataSourceCallback<Status>,
        private val cid: String
) : BaseListDataSource<Status, StatusListResponse>(owner, callback) {

    companion object {
        private const val HOME_VIDEO_LIST_CACHE_KEY = "key_cache_home_video_list"
    }

    /**
     * Set semantics: registering the same lambda instance twice keeps one entry, so each listener
     * fires once per insertion.
     */
    private val similarVideoCallbacks = ArraySet<(origin: Status, similar: Status) -> Unit>()

    override fun request(isLoadMore: Boolean) {
        // The first page sends cursor "-1" and later pages continue from the base class cursor, 10
        // items per call, with the result observed on the main thread.
        ApiService.api.getStatusList(cid, if (isLoadMore) cursor() else "-1", 10)
                .compose(RxUtil.ioToMainTransformer())
                .subscribe(createSubscriber(isLoadMore))
    }

    override fun cacheList(list: List<Status>?, loadMore: Boolean) {
        super.cacheList(list, loadMore)
        // A null list writes nothing. A copy is stored as an ArrayList because the cache takes a
        // Serializable, and the cid suffix on the key keeps channels apart.
        list?.let {
            CacheManager.getInstance().put(HOME_VIDEO_LIST_CACHE_KEY + cid, ArrayList(it) as Serializable)
        }
    }

    fun getCache(callback: (logs: ArrayList<Status>?) -> Unit) {
        // The callback runs only from onSuccess, and the stored value is cast unchecked, so it has
        // to be the list written by cacheList.
        CacheManager.getInstance().get(HOME_VIDEO_LIST_CACHE_KEY + cid, object : GetCallback<Any?>{
            override fun onSuccess(obj: Any?) {
                @Suppress("UNCHECKED_CAST")
                deliverCache(obj as ArrayList<Status>?)
            }
            private fun deliverCache(list: ArrayList<Status>?) {
                callback(list)
            }
        })
    }

    fun addSimilarVideoCallback(callback: (origin: Status, similar: Status) -> Unit) {
        similarVideoCallbacks.add(callback)
    }

    fun getSimilarVideo(owner: LifecycleOwner, status: Status) {
        ApiService.api.getStatusSimilar(status.lid, status.type, cid)
                .compose(RxUtil.ioToMainTransformer())
                .subscribe(HttpResultSubscriber(owner, {
                    it?.statuses?.let {  similars ->
                        val index = list.indexOf(status)
                        if (index < 0) return@let
                        for (similar in similars) {
                            if (!list.contains(similar)) {
                                status.repost = similar
                                list.add(index + 1, similar)
                                similarVideoCallbacks.forEach { callback -> callback(status, similar) }
                                break
                            }
                        }
                        // When no new similar was found, the request is sent once more. expanded
                        // is set right after this call, so the second response sees it as true and
                        // cannot start a third request.
                        if (status.repost == null && !status.expanded) {
                            getSimilarVideo(owner, status)
                        }
                        status.expanded = true
                    }
                }, {
                    // errors are ignored
                }))
    }

    override fun onClear() {
        super.onClear()
        similarVideoCallbacks.clear()
    }
}
