package com.weibo.xvideo.common.update

import com.google.gson.annotations.SerializedName

/**
 * 检查APP更新测实体
 */
data class AppVersion(@SerializedName("title") val title: String,
                      @SerializedName("version") val version: String,
                      @SerializedName("platform") private val platform: String,
                      @SerializedName("description") val description: String,
                      @SerializedName("download_url") val downloadUrl: String,
                      @SerializedName("force") val force: Boolean,
                      @SerializedName("size") val size: Float)
