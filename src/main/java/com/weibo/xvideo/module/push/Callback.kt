package com.weibo.xvideo.module.push

import android.content.Context
import com.weibo.xvideo.module.push.entity.PushMessage
import com.weibo.xvideo.module.push.entity.Token

/**
 * 推送回调: registration results and arriving messages of a push channel.
 */
interface Callback {

    fun onRegister(context: Context, token: Token)

    fun onMessageArrive(context: Context, message: PushMessage)
}
