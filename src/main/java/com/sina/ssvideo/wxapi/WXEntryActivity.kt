/*
 * Receives WeChat SDK callbacks. Every intent, first or re-delivered, goes to WechatManager with
 * this activity as handler. onResp turns the response into a WXResultEvent, posts it and finishes
 * the activity.
 */
package com.sina.ssvideo.wxapi

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler
import com.weibo.cd.base.util.EventBusHelper
import com.weibo.cd.base.util.InputMethodUtil
import com.weibo.xvideo.module.share.WXResultEvent
import com.weibo.xvideo.module.share.WechatManager

class WXEntryActivity : Activity(), IWXAPIEventHandler {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // 如果没回调onResp，八成是这句没有写
        handleWechatIntent()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // This is needed because handleWechatIntent reads the activity's intent property, which
        // would otherwise still hold the first intent.
        setIntent(intent)
        handleWechatIntent()
    }

    private fun handleWechatIntent() {
        WechatManager.handleWeixinIntent(intent, this)
    }

    override fun onStart() {
        super.onStart()
        if (window.peekDecorView() != null) InputMethodUtil.hideKeyboard(this)
    }

    override fun onReq(req: BaseReq) {

    }

    override fun onResp(resp: BaseResp) {
        // Only ERR_OK maps to 0; every other code maps to -1.
        val code = when (resp.errCode) {
            BaseResp.ErrCode.ERR_AUTH_DENIED -> // 用户拒绝授权
                -1
            BaseResp.ErrCode.ERR_USER_CANCEL -> // 用户取消
                -1
            BaseResp.ErrCode.ERR_OK -> // 用户同意
                0
            else -> -1
        }
        val event = WXResultEvent(code, resp.errStr)
        // The transaction is split at its first comma: "share,a=1&b=2" gives extra "share" and
        // params a=1, b=2. With no comma, the whole string becomes the extra and is also parsed as
        // params. Pairs without "=" are skipped. A null transaction gives an empty extra and no
        // params.
        event.extra = resp.transaction?.substringBefore(",") ?: ""
        resp.transaction?.substringAfter(",")?.split("&")?.asSequence()?.forEach {
            it.split("=").let {
                if (it.size > 1) event.params[it[0]] = it[1]
            }
        }
        EventBusHelper.postEvent(event)
        finish()
    }

}
