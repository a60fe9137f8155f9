/*
 * Keeps the current category list in memory, seeded from CacheManager and refreshed by a request.
 */
package com.weibo.xvideo.common

import com.weibo.cd.base.network.cache.CacheManager
import com.weibo.xvideo.data.entity.Category
import com.weibo.xvideo.data.response.CategoryResponse
import java.io.Serializable

/**
 * 标签管理类
 */
object CategoryManager {

    private var categories = ArrayList<Category>()

    fun getCategories(): ArrayList<Category> {
        return categories
    }

    /**
     * Any cached list replaces categories before the request. A non-null response replaces it
     * again and is written back to the cache, while a null one leaves both untouched. The callback
     * gets the response either way. Lists returned earlier by getCategories are not updated,
     * because the field is reassigned.
     */
    fun pull(callback: ((CategoryResponse?) -> Unit)? = null) {
        // 先取缓存
        val cache = CacheManager.getInstance().get("key_cids_cache") as ArrayList<Category>?
        if (cache != null) {
            categories = cache
        }
        apiRequest { response ->
            // 存缓存
            if (response != null) {
                categories = response.categories
                CacheManager.getInstance().put("key_cids_cache", categories as Serializable)
            }
            callback?.invoke(response)
        }
    }

}
