/*
 * Process-wide holder for the category list and bonus flag. On first use, init loads the last
 * saved values from CacheManager on a background task. requestConfig, only when the network is
 * available, fetches the user profile, copies its categories and bonus flag into this object,
 * saves both to the cache, then calls back. Until the cache load finishes, categories is empty and
 * the bonus flag is false.
 */
package com.weibo.xvideo.module.config

import com.weibo.cd.base.BaseApplication
import com.weibo.cd.base.network.cache.CacheManager
import com.weibo.cd.base.util.NetworkUtil
import com.weibo.xvideo.extend.doAsync
import com.weibo.xvideo.module.manager.userProfile

object ConfigManager {

    /**
     * Always replaced as a whole list, never changed in place.
     */
    var categories: ArrayList<Category> = arrayListOf()
        private set
    private var bonusEnabled: Boolean = false

    init {
        readFromCache()
    }

    fun requestConfig(callback: ((ConfigResponse?) -> Unit)? = null) {
        doAction(callback)
    }

    private fun doAction(callback: ((ConfigResponse?) -> Unit)?) {
        // With no network nothing happens and the callback is never called.
        if (NetworkUtil.isNetworkAvailable(BaseApplication.instance)) {
            userProfile {
                it?.apply {
                    categories = cids
                    bonusEnabled = bonusEnable

                    // These keys must match the ones read in readFromCache.
                    CacheManager.getInstance().put("key_cids_cache", categories)
                    CacheManager.getInstance().put("key_bonus_enable_cache", bonusEnabled)
                }

                // Called even when the response is null, and after the state above is updated.
                callback?.invoke(it)
            }
        }
    }

    private fun readFromCache() {
        doAsync {
            // Only overwrite the defaults when a cached value exists
            (CacheManager.getInstance().get("key_cids_cache") as ArrayList<Category>?)?.let { categories = it }
            (CacheManager.getInstance().get("key_bonus_enable_cache") as Boolean?)?.let { bonusEnabled = it }
        }
    }

    fun isBonusEnabled(): Boolean = bonusEnabled
}
