/*
 * Reads the install channel string with Walle, caches it in preferences tied to the app
 * versionCode, and splits it on "&" into a name and a code. Each getter calls loadChannel lazily
 * while its field is empty. loadChannel uses the stored string when the stored version equals the
 * current versionCode, and otherwise calls readChannel.
 */
package com.weibo.xvideo.util

import android.text.TextUtils
import com.meituan.android.walle.WalleChannelReader
import com.weibo.cd.base.BaseApplication
import com.weibo.cd.base.util.PreferenceUtil
import com.weibo.xvideo.data.constant.Build

object ChannelUtil {
    private const val CHANNEL_DEF = "默认渠道&Default&0"
    private const val KEY_CHANNEL = "key_channel"
    private const val KEY_CHANNEL_VERSION = "key_channel_version"

    private var channel: String? = null
    private var channelCode = ""
    private var channelName = ""

    private fun readChannel(): String {
        // A value equal to the fallback is read again, so a later Walle read can replace it.
        if (TextUtils.isEmpty(channel) || CHANNEL_DEF == channel) {
            channel = WalleChannelReader.getChannel(BaseApplication.instance)
            if (TextUtils.isEmpty(channel)) {
                channel = CHANNEL_DEF
            }
        }
        return channel!!
    }

    private fun loadChannel() {
        val channel = if (Build.config.versionCode == PreferenceUtil.getInt(KEY_CHANNEL_VERSION)) {
            PreferenceUtil.getString(KEY_CHANNEL)
        } else {
            readChannel().apply {
                // The fallback is never persisted, so the next version check reads the channel
                // afresh.
                if (CHANNEL_DEF != this) {
                    PreferenceUtil.putString(KEY_CHANNEL, this)
                    PreferenceUtil.putInt(KEY_CHANNEL_VERSION, Build.config.versionCode)
                }
            }
        }

        // The fields are set only when there are at least three parts; the fallback gives name
        // "Default" and code "0". With fewer parts the fields stay empty and each getter call
        // loads again.
        channel.split("&").takeIf { it.size >= 3 }?.apply {
            channelName = this[1]
            channelCode = this[2]
        }
    }

    fun getChannelCode(): String {
        if (TextUtils.isEmpty(channelCode)) {
            loadChannel()
        }
        return channelCode
    }


    fun getChannelName(): String {
        if (TextUtils.isEmpty(channelName)) {
            loadChannel()
        }
        return channelName
    }
}
