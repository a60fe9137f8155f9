/*
 * Builds and dispatches video shares for a Status, either through ShareDialog or directly by
 * platform code. The dialog takes the menu list, a per-platform ShareModel from buildShareModel,
 * and a weibo handler. The weibo path opens an InputView behind a login-gated DelayAction. The two
 * private fields keep an unsent weibo draft across calls to shareWeibo, so it can be restored when
 * the input opens again for the same status.
 */
package com.weibo.xvideo.module.util

import com.weibo.cd.base.BaseActivity
import com.weibo.cd.base.action.DelayAction
import com.weibo.cd.base.util.NetworkUtil
import com.weibo.cd.base.view.toast.ToastUtil
import com.weibo.xvideo.base.R
import com.weibo.xvideo.common.dislikeStatus
import com.weibo.xvideo.common.reportStatus
import com.weibo.xvideo.common.repostToWeibo
import com.weibo.xvideo.common.report.ActionReporter
import com.weibo.xvideo.common.tracker.ActionTracker
import com.weibo.xvideo.data.entity.Status
import com.weibo.xvideo.module.login.LoginFactor
import com.weibo.xvideo.module.login.LoginManager
import com.weibo.xvideo.module.share.ShareDialog
import com.weibo.xvideo.module.share.ShareMenu
import com.weibo.xvideo.module.share.ShareModel
import com.weibo.xvideo.module.share.shareMenus
import com.weibo.xvideo.module.share.shareQQ
import com.weibo.xvideo.module.share.shareQzone
import com.weibo.xvideo.module.share.shareWechat
import com.weibo.xvideo.module.share.shareWechatMoment
import com.weibo.xvideo.module.view.InputView

object ShareVideoUtil {

    // Status and text of a weibo share that could not be sent, restored when the input opens again
    private var pendingStatus: Status? = null
    /**
     * Holds the draft text, not a page id: shareWeibo passes it to InputView.show as the initial
     * content and fills it with the typed content.
     */
    private var pendingPageId: String = ""

    /**
     * A null status does nothing, and callback is never invoked. Otherwise callback gets true when
     * the dialog shows and false when it is dismissed.
     */
    fun show(activity: BaseActivity, status: Status?, callback: ((Boolean) -> Unit)? = null, pageId: String = "") {
        status?.let {
            ShareDialog(
                activity, {
                    val menus = shareMenus()
                    // The dislike (id 0) and report (id 1) items are only added for statuses whose
                    // user is not the logged-in user, so menuClick sees those ids only in that
                    // case.
                    if (!LoginManager.isSelf(status.user)) {
                        menus.add(ShareMenu(R.drawable.share_bgxq, R.string.share_bgxq, 0))
                        menus.add(ShareMenu(R.drawable.share_jubao, R.string.accuse, 1))
                    }
                    menus
                }, { platform ->
                    buildShareModel(activity, platform, status)
                }, { _, _ ->
                    shareWeibo(activity, status, callback)
                },
                menuClick = { type, _ ->
                    // 0 and 1 are the ids of the extra menu items added above
                    when (type) {
                        // Like shareWeibo, the action runs through DelayAction with a LoginFactor,
                        // and reset is called first on the instance from getInstance.
                        0 -> {
                            DelayAction.getInstance()
                                .reset()
                                .addFactor(LoginFactor(activity))
                                .setAction {
                                    dislikeStatus(status, activity)
                                }
                                .start()
                        }
                        1 -> {
                            DelayAction.getInstance()
                                .reset()
                                .addFactor(LoginFactor(activity))
                                .setAction {
                                    reportStatus(status, activity)
                                }
                                .start()
                        }
                    }
                },
                pageId = pageId,
                status = status
            ).apply {
                setOnShowListener { callback?.invoke(true) }
                setOnDismissListener { callback?.invoke(false) }
            }.show()
        }
    }

    /**
     * Each known code records a tracker event and a share report, then sends the share. For
     * example, 1001 tracks type "wechat", reports "weixin" and passes a 1001 ShareModel to
     * shareWechat. Any other code, or a null status, does nothing.
     */
    fun shareToPlatform(activity: BaseActivity, platform: Int, status: Status?, callback: ((Boolean) -> Unit)? = null) {
        status?.let {
            when (platform) {
                1000 -> {
                    ActionTracker.track(activity.pageId, "110", mapOf("type" to "weibo"))
                    ActionReporter.reportShare(status, "weibo")
                    shareWeibo(activity, status, callback)
                }

                1001 -> {
                    ActionTracker.track(activity.pageId, "110", mapOf("type" to "wechat"))
                    ActionReporter.reportShare(status, "weixin")
                    shareWechat.invoke(activity, buildShareModel(activity, platform, status))
                }

                1002 -> {
                    ActionTracker.track(activity.pageId, "110", mapOf("type" to "wechatmoment"))
                    ActionReporter.reportShare(status, "pyq")
                    shareWechatMoment.invoke(activity, buildShareModel(activity, platform, status))
                }

                1003 -> {
                    ActionTracker.track(activity.pageId, "110", mapOf("type" to "qq"))
                    ActionReporter.reportShare(status, "qq")
                    shareQQ.invoke(activity, buildShareModel(activity, platform, status))
                }

                1004 -> {
                    ActionTracker.track(activity.pageId, "110", mapOf("type" to "qqzone"))
                    ActionReporter.reportShare(status, "qzone")
                    shareQzone.invoke(activity, buildShareModel(activity, platform, status))
                }
            }
        }
    }

    /**
     * Every model links to the status by its lid. Moments (1002) and Qzone (1004) put the
     * description into the title after a comma. Qzone also sends an empty des. An unknown platform
     * gets a default ShareModel.
     */
    private fun buildShareModel(activity: BaseActivity, platform: Int, status: Status): ShareModel {
        val title = "@${activity.getString(R.string.share_wx_title, status.user.name)}"
        val des = activity.getString(R.string.share_des)
        val url = "https://m.weibo.cn/status/${status.lid}"
        // A missing or unresolvable cover image becomes an empty string rather than null.
        val img = VideoUtil.resolveImageUrl(status.video?.imageUrl) ?: ""
        return when (platform) {
            1001 -> ShareModel(image = img, title = title, url = url, des = des)
            1002 -> ShareModel(image = img, title = title + "," + des, url = url, des = des)
            1003 -> ShareModel(image = img, title = title, url = url, des = des)
            1004 -> ShareModel(image = img, title = title + "," + des, url = url, des = "")
            else -> ShareModel()
        }
    }

    /**
     * callback gets true right after the input is shown. The second lambda passed to show invokes
     * callback(false).
     */
    private fun shareWeibo(activity: BaseActivity, status: Status, callback: ((Boolean) -> Unit)?) {
        DelayAction.getInstance()
            .reset()
            .addFactor(LoginFactor(activity))
            .setAction {
                val statement = if (LoginManager.isSelf(status.user)) {
                    activity.getString(R.string.share_title_owner_wb)
                } else {
                    String.format(activity.getString(R.string.share_weibo_hint), status.user.name)
                }
                // A draft belongs to one status only. Opening the input for a different status
                // drops it, so old text is not shown for another video.
                if (pendingStatus !== null && pendingStatus != status) {
                    pendingStatus = null
                    pendingPageId = ""
                }
                InputView(
                    activity, activity.getString(R.string.share_weibo_title),
                    R.drawable.selector_share
                ).show(statement, pendingPageId,
                    { inputView, content ->
                        if (!NetworkUtil.isConnected(activity)) {
                            // Offline, the typed text is kept as the draft and the input stays
                            // open after onSendFailed.
                            pendingStatus = status
                            pendingPageId = content
                            ToastUtil.showResource(R.string.error_network)
                            inputView.onSendFailed()
                        } else {
                            // Non-empty text is saved as the draft before sending and cleared only
                            // in onSuccess, so a failed repost leaves it for the next try.
                            if (content.isNotEmpty()) {
                                pendingStatus = status
                                pendingPageId = content
                                repostToWeibo(status, content, onSuccess = {
                                    pendingStatus = null
                                    pendingPageId = ""
                                })
                            } else {
                                // Empty input reposts the statement text (the owner or hint
                                // wording) instead, and leaves any stored draft unchanged.
                                repostToWeibo(status, statement)
                            }
                            // When connected, the input closes whether or not the repost later
                            // succeeds.
                            inputView.dismiss()
                        }
                    },
                    { callback?.invoke(false) })
                callback?.invoke(true)
            }.start()
    }
}
