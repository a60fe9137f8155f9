/*
 * Singleton that shows a share sheet for a video Status and sends it to Weibo, WeChat, QQ and the
 * other listed targets, tracking and reporting each choice. show builds the dialog with extra menu
 * items and one callback per target, while shareToPlatform calls the same share steps directly
 * from a platform code. Weibo shares pass through a login gate and a text input, then reach the
 * server through share with channel 1. WeChat results arrive as a WXResultEvent on the event bus
 * and QQ results arrive through QQListener, and each then calls share with channel 2 or 3 to fetch
 * a coin count for a reward toast. pendingText and pendingStatus carry unsent Weibo text between
 * openings of the input view.
 */
package com.weibo.xvideo.module.manager

import android.text.TextUtils
import android.text.style.ImageSpan
import android.view.View
import android.widget.Toast
import com.weibo.cd.base.BaseActivity
import com.weibo.cd.base.BaseApplication
import com.weibo.cd.base.action.Action
import com.weibo.cd.base.action.DelayAction
import com.weibo.cd.base.network.request.RxUtil
import com.weibo.cd.base.util.EventBusHelper
import com.weibo.cd.base.util.NetworkUtil
import com.weibo.cd.base.util.NumberUtil
import com.weibo.cd.base.util.Spanny
import com.weibo.cd.base.view.dialog.BaseBottomDialog
import com.weibo.cd.base.view.toast.ToastUtil
import com.weibo.xvideo.base.R
import com.weibo.xvideo.common.net.ApiException
import com.weibo.xvideo.common.net.ErrorCode
import com.weibo.xvideo.common.net.HttpResultSubscriberExt
import com.weibo.xvideo.common.report.ActionReporter
import com.weibo.xvideo.common.tracker.ActionTracker
import com.weibo.xvideo.data.entity.Status
import com.weibo.xvideo.module.config.ConfigManager
import com.weibo.xvideo.module.login.LoginFactor
import com.weibo.xvideo.module.login.LoginManager
import com.weibo.xvideo.module.share.QQManager
import com.weibo.xvideo.module.share.ShareDialog
import com.weibo.xvideo.module.share.ShareMenu
import com.weibo.xvideo.module.share.ShareModel
import com.weibo.xvideo.module.share.WXResultEvent
import com.weibo.xvideo.module.share.buildShareMenus
import com.weibo.xvideo.module.share.shareQQAction
import com.weibo.xvideo.module.share.shareQzoneAction
import com.weibo.xvideo.module.share.sharePyqAction
import com.weibo.xvideo.module.share.shareWechatAction
import com.weibo.xvideo.module.util.VideoUtil
import com.weibo.xvideo.module.view.InputView
import com.weibo.xvideo.util.getFormattedString
import com.weibo.xvideo.util.getString
import org.greenrobot.eventbus.Subscribe

object ShareVideoHelper {
	// Text typed for a Weibo share that has not gone through yet, and the status it belongs to
	private var pendingText: String = ""
	private var pendingStatus: Status? = null
	
	init {
		// Registration happens in init, so the object must be touched, for example by calling
		// show, before a WXResultEvent can reach onEvent.
		EventBusHelper.registerEvent(this)
	}
	
	/**
	 * onEvent reads these same three keys back from WXResultEvent.params and drops events whose
	 * "from" is not "video", so a renamed key here must be matched there.
	 */
	private fun buildShareParams(status: Status): Map<String, String> {
		return mapOf("from" to "video", "lid" to status.lid.toString(),
			"type" to status.type.toString())
	}
	
	private fun createShareModel(activity: BaseActivity, platform: Int, status: Status): ShareModel {
		// The title is the app name alone, or "<app name> | Cats" when status.title is "Cats"; the
		// image falls back to an empty string when no thumbnail URL is found.
		var title = getString(R.string.app_name)
		if (!TextUtils.isEmpty(status.title)) {
			title += " | " + status.title
		}
		val des = activity.getString(R.string.share_des)
		val url = "https://m.weibo.cn/status/${status.lid}"
		val img = VideoUtil.getThumbUrl(status.video?.imageUrl) ?: ""
		return when (platform) {
			// Only codes 1001 to 1004 get a filled model; any other code, including 1000 for
			// Weibo, gets a default ShareModel.
			1002, 1001, 1003, 1004 -> ShareModel(title, des, url, img)
			else -> ShareModel()
		}
	}
	
	private fun login(activity: BaseActivity,
					  function: () -> Unit) {
		// function is set as the action of a DelayAction gated by a LoginFactor for this activity,
		// so callers wrap anything that needs a signed-in user in it.
		DelayAction.create().reset()
			.addFactor(LoginFactor(activity))
			.setAction(Action {
				function.invoke()
			})
			.start()
	}
	
	private fun showShareRewardToast(coin: Int) {
		// The toast is a gold icon span, a space, then share_video formatted with the coin count,
		// shown for the long duration.
		ToastUtil.showTextWithDuration(Spanny().appendWithSpans("", ImageSpan(BaseApplication.instance, R.drawable.toast_icon_gold_s))
			.append(" ")
			.append(getFormattedString(R.string.share_video, coin)), Toast.LENGTH_LONG)
	}
	
	/**
	 * function receives true right after the input view is shown and false from the input view's
	 * second callback.
	 */
	private fun shareWeibo(activity: BaseActivity,
						   status: Status,
						   function: ((Boolean) -> Unit)?) {
		login(activity) {
			// The owner text is used when the status belongs to the current user; otherwise the
			// hint names the author. The hint is also the text that is sent when the user submits
			// empty input.
			val hint = if (LoginManager.isCurrentUser(status.user)) {
				activity.getString(R.string.share_title_owner_wb)
			} else {
				activity.getString(R.string.share_weibo_hint).format(status.user.nickname)
			}
			// A draft is kept only for the same status. Opening the view for a different status
			// drops it, so pendingText pre-fills the input only when reopening for the status it
			// was typed for.
			if (pendingStatus != null && pendingStatus != status) {
				pendingStatus = null
				pendingText = ""
			}
			
			InputView(activity, activity.getString(R.string.share_weibo_title), R.drawable.selector_share)
				.show(hint, pendingText, { view, text ->
					if (!NetworkUtil.isNetworkAvailable(activity)) {
						// When offline the typed text is stored and the view stays open, so the
						// draft is still there if the user closes the view and opens it again.
						pendingStatus = status
						pendingText = text
						ToastUtil.showResource(R.string.error_network)
					} else {
						if (text.isNotEmpty()) {
							// Non-empty text stays stored until share2Weibo succeeds and clears
							// it. An empty submission sends the hint instead and leaves any
							// earlier draft as it was.
							pendingStatus = status
							pendingText = text
							share2Weibo(status, text)
						} else {
							share2Weibo(status, hint)
						}
						view.dismiss()
					}
				}, {
					function?.invoke(false)
				})
			function?.invoke(true)
		}
	}
	
	private fun share2Weibo(status: Status, text: String) {
		// The network is checked again here because the request can also be reached without going
		// through the input view check.
		if (!NetworkUtil.isNetworkAvailable(BaseApplication.instance)) {
			return ToastUtil.showResource(R.string.error_network)
		}
		share(status.lid, status.type, 1, text, onSuccess = {
			pendingStatus = null
			pendingText = ""
			if (it != null && it > 0) {
				showShareRewardToast(it)
			} else {
				ToastUtil.showResource(R.string.share_success)
			}
		}, onFailed = {
			if (!ErrorCode.showErrorToast(it.errorCode)) {
				ToastUtil.showResource(R.string.share_failed)
			}
		})
	}
	
	/**
	 * @params channel 1-微博，2-微信，3-qq
	 */
	private fun share(lid: Long, type: Int,
					  channel: Int,
					  text: String = "share",
					  onSuccess: (Int?) -> Unit,
					  onFailed: (ApiException) -> Unit) {
		// The request runs through RxUtil.ioToMainTransformer, so both callbacks run on the main
		// thread. The Int? given to onSuccess is read under the key "coin", and callers treat null
		// or zero as no reward.
		ApiService.api.shareStatus(lid, text, type, channel)
			.compose(RxUtil.ioToMainTransformer())
			.subscribe(HttpResultSubscriberExt(onSuccess = onSuccess, key = "coin", onFailed = onFailed))
	}
	
	fun show(activity: BaseActivity,
			 status: Status?,
			 pageId: String,
			 onShow: ((Boolean) -> Unit)? = null,
			 special: Boolean = false) {
		// A null status does nothing at all, and onShow is never called.
		if (status == null) return
		
		val dialog = ShareDialog(activity, {
			val menus = buildShareMenus()
			// The extra items appear only when special is false and the status is someone else's.
			// Their ids 2, 3, 0 and 1 are the types matched in the click handler below, so the two
			// places must change together.
			if (!special && !LoginManager.isCurrentUser(status.user)) {
				menus.add(ShareMenu(R.drawable.selector_share_praise, R.string.share_praise, 2, status.like))
				menus.add(ShareMenu(R.drawable.selector_share_favorite, R.string.favorite, 3, status.favorite, R.string.has_favorite))
				menus.add(ShareMenu(R.drawable.share_bgxq, R.string.share_bgxq, 0))
				menus.add(ShareMenu(R.drawable.share_jubao, R.string.accuse, 1))
			}
			menus
		}, {
			// it is the platform code, and createShareModel turns it into the model that the
			// target callbacks receive.
			createShareModel(activity, it, status)
		}, { _, _ ->
			shareWeibo(activity, status, onShow)
			ActionTracker.trackEvent(pageId, "110", mapOf("type" to "weibo"))
			ActionReporter.reportShare(status, "weibo")
		}, { activity, shareModel ->
			shareWechatAction(activity, shareModel, buildShareParams(status))
			ActionTracker.trackEvent(pageId, "110", mapOf("type" to "wechat"))
			ActionReporter.reportShare(status, "weixin")
		}, { activity, shareModel ->
			sharePyqAction(activity, shareModel, buildShareParams(status))
			ActionTracker.trackEvent(pageId, "110", mapOf("type" to "wechatmoment"))
			ActionReporter.reportShare(status, "pyq")
		}, { activity, shareModel ->
			shareQQAction(activity, shareModel, QQListener(status))
			ActionTracker.trackEvent(pageId, "110", mapOf("type" to "qq"))
			ActionReporter.reportShare(status, "qq")
		}, { activity, shareModel ->
			shareQzoneAction(activity, shareModel, QQListener(status))
			ActionTracker.trackEvent(pageId, "110", mapOf("type" to "qqzone"))
			ActionReporter.reportShare(status, "qzone")
		}, { type, _, v, shareDialog ->
			when (type) {
				2 -> login(activity) { actionPraise(status, activity, pageId, v) }
				3 -> login(activity) { actionFavorite(status, activity, pageId, v) }
				0 -> shareDialog.dismissAnimated(object : BaseBottomDialog.OnAnimateDismiss {
					override fun onAnimateDismiss() {
						login(activity) { uninterest(status, activity) }
					}
				})
				1 -> shareDialog.dismissAnimated(object : BaseBottomDialog.OnAnimateDismiss {
					override fun onAnimateDismiss() {
						login(activity) { accuse(status, activity) }
					}
				})
			}
		}
		)
		// onShow gets true when the sheet shows and false when it is dismissed. The Weibo callback
		// also passes onShow to shareWeibo, so a caller can receive a second true and false pair
		// from the input view.
		dialog.setOnShowListener {
			onShow?.invoke(true)
		}
		dialog.setOnDismissListener {
			onShow?.invoke(false)
		}
		dialog.show()
	}
	
	fun shareToPlatform(activity: BaseActivity,
						platform: Int,
						status: Status?,
						pageId: String,
						onShow: ((Boolean) -> Unit)? = null) {
		if (status == null) return
		
		// Codes 1000 to 1004 map to weibo, wechat, pyq, qq and qzone, and any other code does
		// nothing. onShow is used only for 1000.
		when (platform) {
			1000 -> {
				shareWeibo(activity, status, onShow)
				ActionTracker.trackEvent(pageId, "110", mapOf("type" to "weibo"))
				ActionReporter.reportShare(status, "weibo")
			}
			1001 -> {
				shareWechatAction(activity, createShareModel(activity, 1001, status),
					buildShareParams(status))
				ActionTracker.trackEvent(pageId, "110", mapOf("type" to "wechat"))
				ActionReporter.reportShare(status, "weixin")
			}
			1002 -> {
				sharePyqAction(activity, createShareModel(activity, 1002, status),
					buildShareParams(status))
				ActionTracker.trackEvent(pageId, "110", mapOf("type" to "wechatmoment"))
				ActionReporter.reportShare(status, "pyq")
			}
			1003 -> {
				shareQQAction(activity, createShareModel(activity, 1003, status),
					QQListener(status))
				ActionTracker.trackEvent(pageId, "110", mapOf("type" to "qq"))
				ActionReporter.reportShare(status, "qq")
			}
			1004 -> {
				shareQzoneAction(activity, createShareModel(activity, 1004, status),
					QQListener(status))
				ActionTracker.trackEvent(pageId, "110", mapOf("type" to "qqzone"))
				ActionReporter.reportShare(status, "qzone")
			}
		}
	}
	
	/**
	 * A reward request with channel 3 is sent only when the device is online, the bonus is enabled
	 * and a user is logged in. Every other path, including a failed request, shows share_success.
	 */
	class QQListener(private var status: Status) : QQManager.BaseUiListener() {
		override fun onComplete(response: Any) {
			if (!NetworkUtil.isNetworkAvailable(BaseApplication.instance)) {
				return ToastUtil.showResource(R.string.share_success)
			}
			if (!ConfigManager.isBonusEnabled()) {
				return ToastUtil.showResource(R.string.share_success)
			}
			if (!LoginManager.isLoggedIn()) {
				return ToastUtil.showResource(R.string.share_success)
			}
			ShareVideoHelper.share(status.lid, status.type, 3, onSuccess = {
				if (it != null && it > 0) {
					ShareVideoHelper.showShareRewardToast(it)
				} else {
					ToastUtil.showResource(R.string.share_success)
				}
			}, onFailed = {
				ToastUtil.showResource(R.string.share_success)
			})
		}
	}
	
	@Subscribe
	fun onEvent(event: WXResultEvent) {
		if ("video" != event.params["from"]) return
		if (event.code != 0) {
			return ToastUtil.showResource(R.string.share_failed)
		}
		// A missing or unparsable type becomes -1 and fails the type >= 0 check below, and lid
		// must parse to a positive value before a reward request is sent.
		val lid = NumberUtil.parseLong(event.params["lid"])
		val type = NumberUtil.parseInt(event.params["type"], -1)

		if (NetworkUtil.isNetworkAvailable(BaseApplication.instance)
			&& ConfigManager.isBonusEnabled()
			&& LoginManager.isLoggedIn()
			&& lid > 0
			&& type >= 0) {
			share(lid, type, 2, onSuccess = {
				if (it != null && it > 0) {
					showShareRewardToast(it)
				} else {
					ToastUtil.showResource(R.string.share_success)
				}
			}, onFailed = {
				ToastUtil.showResource(R.string.share_success)
			})
		} else {
			ToastUtil.showResource(R.string.share_success)
		}
	}
	
	/**
	 * The view's selected state is flipped before the request is sent. The first callback tracks
	 * +1 or -1 and the second sets the view back to its old state.
	 */
	private fun actionPraise(status: Status,
							 activity: BaseActivity,
							 pageId: String,
							 view: View) {
		if (!NetworkUtil.isNetworkAvailable(activity)) {
			ToastUtil.showResource(R.string.error_network)
			return
		}
		if (status.like) {
			view.isSelected = false
			unpraise(status, activity, {
				ActionTracker.trackEvent(pageId, "107", mapOf("like" to "-1"))
			}, {
				view.isSelected = true
			})
		} else {
			view.isSelected = true
			praise(status, activity, {
				ActionTracker.trackEvent(pageId, "107", mapOf("like" to "+1"))
			}, {
				view.isSelected = false
			})
		}
	}
	
	/**
	 * This uses the same optimistic pattern as actionPraise, tracked with type "1" when adding a
	 * favorite and "0" when removing one.
	 */
	private fun actionFavorite(status: Status,
							   activity: BaseActivity,
							   pageId: String,
							   view: View) {
		if (!NetworkUtil.isNetworkAvailable(activity)) {
			ToastUtil.showResource(R.string.error_network)
			return
		}
		if (status.favorite) {
			view.isSelected = false
			delFavorite(status, activity, {
				ActionTracker.trackEvent(pageId, "113", mapOf("type" to "0"))
			}, {
				view.isSelected = true
			})
		} else {
			view.isSelected = true
			addFavorite(status, activity, {
				ActionTracker.trackEvent(pageId, "113", mapOf("type" to "1"))
			}, {
				view.isSelected = false
			})
		}
	}
}
