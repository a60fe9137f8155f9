/*
 * Wires the bottom bar of a video detail screen: the input, comment and share buttons hand off to
 * callbacks or helpers, and the favorite button toggles the favorite state of the current status.
 * Favorite toggling waits on a login factor and a network check, then updates the button before
 * the request finishes and reverts it if the request fails. The favoriteBusy flag is shared
 * between the click path and the request callbacks so that requests cannot overlap. The segment
 * registers with the event bus at construction and unregisters in onDestroy, so FavoriteEvents for
 * the same status keep the button in sync.
 */
package com.weibo.xvideo.video.module.detail.segment

import android.text.SpannableString
import android.text.TextUtils
import android.view.View
import android.widget.TextView

import com.weibo.cd.base.BaseActivity
import com.weibo.cd.base.BaseApplication
import com.weibo.cd.base.BaseFragment
import com.weibo.cd.base.action.Action
import com.weibo.cd.base.action.DelayAction
import com.weibo.cd.base.segment.BaseSegment
import com.weibo.cd.base.util.EventBusHelper
import com.weibo.cd.base.util.NetworkUtil
import com.weibo.cd.base.view.toast.ToastUtil
import com.weibo.xvideo.common.emotion.EmotionHelper
import com.weibo.xvideo.common.tracker.ActionTracker
import com.weibo.xvideo.data.entity.Status
import com.weibo.xvideo.data.event.FavoriteEvent
import com.weibo.xvideo.extend.throttleClick
import com.weibo.xvideo.module.login.LoginFactor
import com.weibo.xvideo.module.manager.addFavorite as addFavorite2
import com.weibo.xvideo.module.manager.delFavorite as delFavorite2
import com.weibo.xvideo.module.manager.ShareVideoHelper
import com.weibo.xvideo.util.formatCountChinese
import com.weibo.xvideo.util.getString
import com.weibo.xvideo.video.R
import com.weibo.xvideo.video.module.detail.DetailData

import org.greenrobot.eventbus.Subscribe

class BottomBarSegment(
    activity: BaseActivity,
    layout: View,
    data: DetailData,
    playFactorListener: (Boolean) -> Unit,
    onInputClick: () -> Unit,
    onCommentClick: () -> Unit,
    fragment: BaseFragment?
): BaseSegment<DetailData>(activity, fragment, data) {
    private val inputView: TextView = layout.findViewById(R.id.video_input)
    private val commentView: TextView = layout.findViewById(R.id.video_comment)
    private val commentCountView: TextView = layout.findViewById(R.id.video_comment_count)
    private val favoriteView: TextView = layout.findViewById(R.id.video_favorite)
    private val shareView: TextView = layout.findViewById(R.id.video_share)
    /**
     * Set just before a favorite request starts and cleared only inside the success or failure
     * callbacks of addFavorite2 and delFavorite2; while it is true, taps on the favorite button
     * start nothing.
     */
    private var favoriteBusy = false
    init {
        //  拦截点击事件
        layout.setOnClickListener {  }
        inputView.throttleClick {
            onInputClick()
        }
        favoriteView.throttleClick {
            onFavoriteClick()
        }
        commentView.throttleClick {
            onCommentClick()
            ActionTracker.trackEvent(pageId, "108")
        }
        shareView.throttleClick {
            ShareVideoHelper.show(activity, this@BottomBarSegment.data.status, pageId, playFactorListener , true)
        }
        // Pairs with the unregister call in onDestroy, so onEvent receives FavoriteEvents for the
        // whole life of the segment.
        EventBusHelper.registerEvent(this)
    }

    /**
     * Does nothing while data.status is null. A count of 0 or less hides the count view; a
     * positive count such as 1200 is shown through formatCountChinese.
     */
    fun refreshStatus() {
        data.status?.apply {
            if (commentCount > 0) {
                commentCountView.text = commentCount.formatCountChinese()
                commentCountView.visibility = View.VISIBLE
            } else {
                commentCountView.visibility = View.GONE
            }
            favoriteView.text = getString(if (this.favorite) R.string.has_favorite else R.string.favorite)
            favoriteView.isSelected = favorite
        }
    }

    fun setInputText(text: CharSequence) {
        // Non-empty text is copied into a SpannableString so EmotionHelper can add spans sized
        // from the input's text size in pixels; empty text is set unchanged.
        if (!TextUtils.isEmpty(text)) {
            val spannableString = SpannableString(text)
            EmotionHelper.applyAll(mActivity, spannableString, inputView.textSize.toInt())
            inputView.text = spannableString
        } else {
            inputView.text = text
        }
    }

    private fun onFavoriteClick() {
        data.status?.apply {
            // The favorite toggle is wrapped in a DelayAction with a LoginFactor, so it runs
            // through that factor when start is called rather than directly.
            DelayAction
                .create()
                .reset()
                .addFactor(LoginFactor(mActivity))
                .setAction(Action {
                    // Returning here, before favoriteBusy is set, leaves the button free for a
                    // retry once the network is back.
                    if (!NetworkUtil.isNetworkAvailable(BaseApplication.instance)) {
                        ToastUtil.showResource(R.string.error_network)
                        return@Action
                    }
                    if (!favoriteBusy) {
                        favoriteBusy = true
                        // Inside apply, this is the Status, so its current favorite value decides
                        // whether to add or delete.
                        if (this.favorite) {
                            delFavorite(this)
                        } else {
                            addFavorite(this)
                        }
                    }
                })
                .start()
        }
    }

    private fun addFavorite(status: Status) {
        // The button shows the favorited state before the request completes; the failure callback
        // puts back the unfavorited label and selection, and the success callback tracks type 1.
        favoriteView.isSelected = true
        favoriteView.text = getString(R.string.has_favorite)
        addFavorite2(status, mActivity, {
            favoriteBusy = false
            ActionTracker.trackEvent(pageId, "113", mapOf("type" to "1"))
        }, {
            favoriteBusy = false
            favoriteView.isSelected = false
            favoriteView.text = getString(R.string.favorite)
        })
    }

    private fun delFavorite(status: Status) {
        // Mirror of addFavorite: shows unfavorited right away, restores favorited on failure and
        // tracks type 0 on success.
        favoriteView.isSelected = false
        favoriteView.text = getString(R.string.favorite)
        delFavorite2(status, mActivity, {
            favoriteBusy = false
            ActionTracker.trackEvent(pageId, "113", mapOf("type" to "0"))
        }, {
            favoriteBusy = false
            favoriteView.isSelected = true
            favoriteView.text = getString(R.string.has_favorite)
        })
    }

    @Subscribe
    fun onEvent(event: FavoriteEvent) {
        // Events for any other status are ignored; only the favorite label and selection change,
        // not the comment count.
        if (event.status == data.status) {
            favoriteView.text = getString(if (event.favorite) R.string.has_favorite else R.string.favorite)
            favoriteView.isSelected = event.favorite
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        EventBusHelper.unregisterEvent(this)
    }
}
