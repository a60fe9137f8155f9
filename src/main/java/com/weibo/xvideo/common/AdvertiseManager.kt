/*
 * Holds an in-memory advertise list; clearCache empties it and removes both stored ad preference
 * entries, normal and test.
 */
package com.weibo.xvideo.common

import com.weibo.cd.base.util.PreferenceUtil
import com.weibo.xvideo.data.entity.Advertise

object AdvertiseManager {

    private val advertiseCache: ArrayList<Advertise> = arrayListOf()

    fun clearCache() {
        advertiseCache.clear()
        PreferenceUtil.remove("cache_ad")
        PreferenceUtil.remove("cache_ad_test")
    }
}
