/*
 * Umeng click activity that hands each non-null delivered intent to PushHelper.parseMessage.
 */
package com.weibo.xvideo.module.push

import android.content.Intent
import com.umeng.message.UmengNotifyClickActivity

open class PushProxyActivity : UmengNotifyClickActivity() {

    override fun onMessage(intent: Intent?) {
        super.onMessage(intent)
        intent?.let { PushHelper.parseMessage(this, it) }
    }
}
