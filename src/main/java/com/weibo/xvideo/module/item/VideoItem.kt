/*
 * Binds a Status into a list row that shows a 16:9 video cover, author info, title, duration, play
 * count and comment count, and wires taps to playback, sharing, comments and the toolbar. bindView
 * must run before any bind, because it resolves every lateinit view. bindStatus then sizes the
 * video area, loads the cover and sets click handlers that capture the row's position.
 * layoutContainer is cleared on each bind and handed to the comment and toolbar callbacks as a
 * place to host extra content. findItem lets outside code reach the VideoItem of a visible row
 * through the R.id.tag_item view tag.
 */
package com.weibo.xvideo.module.item

import android.text.TextUtils
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.weibo.cd.base.BaseActivity
import com.weibo.cd.base.adapter.HeaderFooterRecycleAdapter
import com.weibo.cd.base.adapter.Item
import com.weibo.cd.base.util.DateUtil
import com.weibo.cd.base.util.ScreenUtil
import com.weibo.xvideo.base.R
import com.weibo.xvideo.common.tracker.ActionTracker
import com.weibo.xvideo.data.entity.Status
import com.weibo.xvideo.extend.throttleClick
import com.weibo.xvideo.module.manager.ShareVideoHelper
import com.weibo.xvideo.module.util.VideoUtil
import com.weibo.xvideo.module.video.ListPlayHelper
import com.weibo.xvideo.module.video.receiver.VideoActionTrackerHelper
import com.weibo.xvideo.module.view.AvatarView
import com.weibo.xvideo.util.formatCountChinese
import com.weibo.xvideo.util.getString

open class VideoItem(private val activity: BaseActivity,
                     private val helper: ListPlayHelper,
                     private val onClickComment: ((position: Int, extContainer: View) -> Unit)?,
                     private val onClickToolbar: ((position: Int, extContainer: View) -> Unit)?,
                     private val playFactorListener: ((isOpenFromPushMessage: Boolean) -> Unit)?,
                     private val pageId: String) : Item<Status> {

    /**
     * Public so that a caller holding the item, for example through findItem, can reach the video
     * area and the extension container.
     */
    lateinit var videoContent: RelativeLayout
    private lateinit var videoCover: ImageView
    private lateinit var play: ImageView
    lateinit var layoutContainer: FrameLayout

    protected lateinit var videoToolbar: View
    protected lateinit var userName: TextView
    protected lateinit var userIdentity: TextView
    protected lateinit var userHead: AvatarView
    private lateinit var comment: TextView
    private lateinit var share: ImageView
    private lateinit var title: TextView
    private lateinit var duration: TextView
    private lateinit var split: TextView
    private lateinit var playCount: TextView

    override fun getLayoutResId(): Int {
        return R.layout.item_video
    }

    override fun bindView(root: View) {
        videoContent = root.findViewById(R.id.video_content)
        videoCover = root.findViewById(R.id.video_cover)
        play = root.findViewById(R.id.play)
        layoutContainer = root.findViewById(R.id.layout_container)
        videoToolbar = root.findViewById(R.id.video_toolbar)

        userHead = root.findViewById(R.id.user_head)
        userIdentity = root.findViewById(R.id.user_identity)
        userName = root.findViewById(R.id.user_name)

        comment = root.findViewById(R.id.comment)
        share = root.findViewById(R.id.share)

        title = root.findViewById(R.id.title)
        duration = root.findViewById(R.id.duration)
        split = root.findViewById(R.id.split)
        playCount = root.findViewById(R.id.play_count)
    }

    override fun bindData(data: Status, position: Int) {
        bindStatus(data as Status, position)
    }

    fun clearLayoutContainer() {
        layoutContainer.removeAllViews()
    }

    /**
     * Rows are recycled, so every listener is set again here with the current position and status,
     * replacing handlers from an earlier bind.
     */
    open fun bindStatus(status: Status, position: Int) {
        // update video height
        if (videoContent.layoutParams != null) {
            // The height is the screen width times 9/16, rounded; for example, 1080 px wide gives
            // 607.5, which rounds to 608.
            videoContent.layoutParams.height = Math.round(ScreenUtil.getScreenWidth().toFloat() / 16 * 9)
        } else {
            // When no params exist yet, new LinearLayout params are created at full width with the
            // same 16:9 height.
            videoContent.layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, Math.round(ScreenUtil.getScreenWidth().toFloat() / 16 * 9))
        }

        VideoUtil.loadCover(status.video, videoCover, 1)
        // Tapping the cover and tapping the play button do the same thing: start playback at this
        // position and mark auto play off for status.lid.
        videoCover.throttleClick {
            helper.play(position)
            VideoActionTrackerHelper.markAutoPlayOff(status.lid)
        }
        play.throttleClick {
            helper.play(position)
            VideoActionTrackerHelper.markAutoPlayOff(status.lid)
        }
        // Clears anything a comment or toolbar callback placed here while this recycled row showed
        // another status.
        layoutContainer.removeAllViews()

        videoToolbar.throttleClick {
            this@VideoItem.onClickToolbar?.invoke(position, this@VideoItem.layoutContainer)
        }

        bindUserInfo(status)

        comment.text = status.commentCount.formatCountChinese()
        comment.throttleClick { onCommentClick(position = position) }
        share.throttleClick {
            // Both tracking and sharing use pageId when it is non-empty, and otherwise fall back
            // to the activity's page name.
            ActionTracker.trackEvent(if (!TextUtils.isEmpty(pageId)) pageId else activity.pageName, "114")
            ShareVideoHelper.show(activity, status, if (!TextUtils.isEmpty(pageId)) pageId else activity.pageName, playFactorListener)
        }

        title.text = status.buildDisplayText(activity, title.textSize)
        // status.video is asserted non-null, so binding a Status without a video throws; the
        // duration is multiplied by 1000 before formatting.
        duration.text = DateUtil.formatDuration(status.video!!.duration * 1000)
        split.text = "|"
        // The formatted play count is inserted into the R.string.play_count template.
        playCount.text = String.format(getString(R.string.play_count), status.playCount.formatCountChinese())
    }

    /**
     * The identity line is hidden when verifiedReason is empty, so the row does not keep a blank
     * gap.
     */
    protected open fun bindUserInfo(status: Status) {
        userIdentity.text = status.user.verifiedReason
        userIdentity.visibility = if (userIdentity.text.isNullOrEmpty()) View.GONE else View.VISIBLE

        userName.text = status.user.nickname
        userName.paint.isFakeBoldText = true
        // Tapping the name forwards to the avatar's click, so both trigger whatever handler the
        // avatar has.
        userName.throttleClick { userHead.performClick() }

        userHead.update(status.user)
    }

    private fun onCommentClick(position: Int) {
        ActionTracker.trackEvent(if (!TextUtils.isEmpty(pageId)) pageId else activity.pageName, "108")
        onClickComment?.invoke(position, layoutContainer)
    }


    /**
     * Updates only the comment label, without rebinding the rest of the row.
     */
    fun setCommentCount(commentCount: Int) {
        comment.text = commentCount.formatCountChinese()
    }

    companion object {
        /**
         * Converts a data position to a layout position by adding the header count for a
         * HeaderFooterRecycleAdapter; for example, 2 headers and position 3 give layout position
         * 5. Returns null when that row is not laid out or its tag is not a VideoItem.
         */
        fun findItem(recyclerView: RecyclerView, position: Int): VideoItem? {
            val pos = when (recyclerView.adapter) {
                is HeaderFooterRecycleAdapter -> (recyclerView.adapter as HeaderFooterRecycleAdapter).headerCount + position
                else -> position
            }
            val holder = recyclerView.findViewHolderForLayoutPosition(pos) ?: return null
            val tag = holder.itemView?.getTag(R.id.tag_item)
            return tag as? VideoItem
        }
    }
}
