/*
 * Gson model of an update check: upgrade flag plus version details.
 */
package com.weibo.xvideo.common.update

import com.google.gson.annotations.SerializedName

data class AppUpdate (@SerializedName("is_upgrade") val isUpgrade: Boolean,
                      @SerializedName("version_info") val appVersion: AppVersion)
