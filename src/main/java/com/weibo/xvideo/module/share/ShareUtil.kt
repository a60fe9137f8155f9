/*
 * Builds the share-target menu and performs shares to each target. The WeChat actions fetch and
 * compress a thumbnail in a background task and then call WechatManager. The QQ and Qzone actions
 * first register a one-shot lifecycle listener and then call QQManager. That listener hands the
 * matching activity result to Tencent, so the caller's IUiListener receives the outcome.
 */
package com.weibo.xvideo.module.share

import android.content.Intent
import android.graphics.Bitmap
import com.bumptech.glide.Glide
import com.tencent.tauth.IUiListener
import com.tencent.tauth.Tencent
import com.weibo.cd.base.BaseActivity
import com.weibo.cd.base.BaseApplication
import com.weibo.cd.base.LifecycleListener
import com.weibo.cd.base.util.Logger
import com.weibo.cd.base.view.toast.ToastUtil
import com.weibo.xvideo.base.R
import com.weibo.xvideo.extend.SimpleTasks
import com.weibo.xvideo.module.share.ShareMenu.Companion.TYPE_BLANK
import com.weibo.xvideo.module.share.ShareMenu.Companion.TYPE_PYQ
import com.weibo.xvideo.module.share.ShareMenu.Companion.TYPE_QQ
import com.weibo.xvideo.module.share.ShareMenu.Companion.TYPE_QQ_ZONE
import com.weibo.xvideo.module.share.ShareMenu.Companion.TYPE_WECHAT
import com.weibo.xvideo.module.share.ShareMenu.Companion.TYPE_WEIBO

/**
 * The first lambda loads the thumbnail at 150x150 and compresses it, and the second receives that
 * result. The third shows a loading indicator, and the last handles errors. Both the result lambda
 * and the error lambda dismiss the indicator.
 */
private fun BaseActivity.shareToWechat(title: String, shareUrl: String,
                                       description: String, thumbnail: String, type: Int, extras: Map<String, String>?) {
    SimpleTasks.execute({
        // Glide's submit().get() blocks until the bitmap is ready, so this must run off the main
        // thread; any load failure goes to the error lambda.
        val thumbBitmap = Glide.with(BaseApplication.instance).asBitmap().load(thumbnail).submit(150, 150).get()
        WechatManager.compressThumb(thumbBitmap)
    }, {
        if (it != null) {
            // Only TYPE_PYQ posts to the timeline; every other type goes to a friend chat.
            if (type == TYPE_PYQ) {
                WechatManager.shareWebpageToTimeline(title, shareUrl, description, it, extras)
            } else {
                WechatManager.shareWebpageToFriend(title, shareUrl, description, it, extras)
            }
        } else {
            // A null compressed thumbnail cancels the share and shows a data error instead.
            ToastUtil.showResource(R.string.data_error)
        }
        dismissLoading()
    }, { showLoading(R.string.prepare_data, true) }, null, {
        Logger.error(it)
        this.dismissLoading()
        ToastUtil.showResource(R.string.data_error)
    })
}

/**
 * The params map is forwarded unchanged to WechatManager as extras; it may be null.
 */
val shareWechatAction: BaseActivity.(ShareModel, params: Map<String, String>?) -> Unit =
    { model, params ->
        shareToWechat(model.title, model.shareUrl, model.description, model.thumbnailUrl, TYPE_WECHAT, params)
    }

val sharePyqAction: BaseActivity.(ShareModel, params: Map<String, String>?) -> Unit =
    { model, params ->
        shareToWechat(model.title, model.shareUrl, model.description, model.thumbnailUrl, TYPE_PYQ, params)
    }

/**
 * The listener is registered before the share is launched so the returned activity result is
 * caught. Results with other request codes are ignored and leave it registered.
 */
private fun BaseActivity.launchQQ(title: String, shareUrl: String, description: String, thumbnail: String, listener: IUiListener) {
    addLifecycleListener(object : LifecycleListener {
        override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
            // request code of the QQ share result
            if (requestCode == 10103) {
                Tencent.onActivityResultData(requestCode, resultCode, data, listener)
                // Removing the listener after the first matching result stops repeated shares from
                // stacking duplicate callbacks.
                removeLifecycleListener(this)
            }
        }
    })
    QQManager.shareToQQ(this, title, description, shareUrl, thumbnail, listener)
}

val shareQQAction: BaseActivity.(ShareModel, listener: IUiListener) -> Unit =
    { model, listener ->
        launchQQ(model.title, model.shareUrl, model.description, model.thumbnailUrl, listener)
    }

/**
 * Same pattern as launchQQ, but it matches the Qzone request code.
 */
private fun BaseActivity.launchQzone(title: String, shareUrl: String,
                                     description: String, thumbnail: String, listener: IUiListener) {
    addLifecycleListener(object : LifecycleListener {
        override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
            // request code of the Qzone share result
            if (requestCode == 10104) {
                Tencent.onActivityResultData(requestCode, resultCode, data, listener)
                removeLifecycleListener(this)
            }
        }
    })
    QQManager.shareToQzone(this, title, description, shareUrl, thumbnail, listener)
}

val shareQzoneAction: BaseActivity.(ShareModel, listener: IUiListener) -> Unit =
    { it, listener ->
        launchQzone(it.title, it.shareUrl, it.description, it.thumbnailUrl, listener)
    }

/**
 * Weibo is always first. WeChat and Moments are added only when WeChat is installed, and QQ and
 * Qzone only when QQ is installed.
 */
fun buildShareMenus(): ArrayList<ShareMenu> {
    val menus = ArrayList<ShareMenu>()
    menus.add(ShareMenu(R.drawable.share_weibo, R.string.share_weibo, TYPE_WEIBO))
    if (WechatManager.isWeixinInstalled) {
        menus.add(ShareMenu(R.drawable.share_wechat, R.string.share_weixin, TYPE_WECHAT))
        menus.add(ShareMenu(R.drawable.share_pyq, R.string.share_pyq, TYPE_PYQ))
    }
    if (QQManager.hasQqInstalled()) {
        menus.add(ShareMenu(R.drawable.share_qq, R.string.share_qq, TYPE_QQ))
        menus.add(ShareMenu(R.drawable.share_qzone, R.string.share_qq_zone, TYPE_QQ_ZONE))
    }

    // Pads to at least five entries. For example, with only WeChat installed there are 3 real
    // entries plus 2 blanks; with everything installed there are 5 and no padding.
    while (menus.size < 5) {
        menus.add(ShareMenu(0, R.string.share_space, TYPE_BLANK))
    }
    return menus
}
