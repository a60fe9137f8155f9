/*
 * Shows the video's title, author, play count and publish date from the status in the detail data,
 * and wires the share and open-in-Weibo buttons. The init block sets button visibility and click
 * handlers once. Each handler reads data.status when tapped, so it acts on whatever status the
 * data holds at that moment. updateView fills the text fields and does nothing while status is
 * null, so it has to run again after the status is set.
 */
package com.weibo.xvideo.video.module.detail.segment

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.weibo.cd.base.BaseActivity
import com.weibo.cd.base.BaseFragment
import com.weibo.cd.base.segment.BaseSegment
import com.weibo.xvideo.extend.throttleClick
import com.weibo.xvideo.module.manager.ShareVideoHelper
import com.weibo.xvideo.module.share.WechatManager
import com.weibo.xvideo.module.share.WeiboManager
import com.weibo.xvideo.module.view.AvatarView
import com.weibo.xvideo.util.formatCountChinese
import com.weibo.xvideo.video.R
import com.weibo.xvideo.video.module.detail.DetailData
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class VideoInfoSegment(
    activity: BaseActivity,
    layout: View,
    data: DetailData,
    playFactorListener: (isFollow: Boolean) -> Unit,
    fragment: BaseFragment?
) : BaseSegment<DetailData>(activity, fragment, data) {
    private val authorCard: View = layout.findViewById(R.id.video_author_card)
    private val titleView: TextView = layout.findViewById(R.id.video_title)
    private val countView: TextView = layout.findViewById(R.id.video_count)
    private val dateView: TextView = layout.findViewById(R.id.video_date)
    private val shareWeiboView: ImageView = layout.findViewById(R.id.video_share_weibo)
    private val shareWechatView: ImageView = layout.findViewById(R.id.video_share_wechat)
    private val sharePyqView: ImageView = layout.findViewById(R.id.video_share_pyq)
    private val goWeiboView: ImageView = layout.findViewById(R.id.video_go_weibo)
    private val authorNameView: TextView = layout.findViewById(R.id.video_author)
    private val authorHeader: AvatarView = layout.findViewById(R.id.video_author_header)
    private val identityView: TextView = layout.findViewById(R.id.video_author_identity)
    /**
     * Pattern for a Chinese-style year, month and day string, used only for the publish date.
     */
    private val dateFormat: SimpleDateFormat = SimpleDateFormat("yyyy年MM月dd日", Locale.CHINA)

    init {
        // WeChat is checked once at construction, so both WeChat buttons stay as set here even if
        // it is installed later.
        val isInstalled = WechatManager.isWeixinInstalled
        shareWechatView.visibility = if (isInstalled) View.VISIBLE else View.GONE
        sharePyqView.visibility = if (isInstalled) View.VISIBLE else View.GONE
        shareWeiboView.throttleClick {
            // Only the Weibo share passes playFactorListener on; the two WeChat shares omit it.
            ShareVideoHelper.shareToPlatform(activity, 1000, this@VideoInfoSegment.data.status, pageId, playFactorListener)
        }
        shareWechatView.throttleClick {
            ShareVideoHelper.shareToPlatform(activity, 1001, this@VideoInfoSegment.data.status, pageId)
        }
        sharePyqView.throttleClick {
            ShareVideoHelper.shareToPlatform(activity, 1002, this@VideoInfoSegment.data.status, pageId)
        }
        goWeiboView.throttleClick {
            // Nothing opens while there is no status.
            this@VideoInfoSegment.data.status?.run {
                // Built without a text size, unlike the title in updateView, and turned into a
                // plain String for openBlogDetail.
                val displayText = buildDisplayText(titleView.context).toString()
                WeiboManager.openBlogDetail(mActivity, lid, displayText)
            }
        }
        // Taps anywhere in the author row reuse whatever click behaviour the avatar view has.
        layout.findViewById<View>(R.id.video_author_layout).throttleClick {
            authorHeader.performClick()
        }
    }

    fun updateView() {
        data.status?.run {
            titleView.text = buildDisplayText(titleView.context, titleView.textSize)
            authorHeader.update(user)
            authorNameView.text = user.nickname
            identityView.run {
                text = user.verifiedReason
                // The identity line is hidden when verifiedReason is null or empty, so no blank
                // row remains.
                visibility = if (text.isNullOrEmpty()) View.GONE else View.VISIBLE
            }
            countView.text = String.format(mActivity.getString(R.string.play_count), playCount.formatCountChinese())
            // createTime goes straight into Date(long), so it must be milliseconds since the
            // epoch.
            dateView.text = mActivity.getString(R.string.publish_date, dateFormat.format(Date(createTime)))
        }
    }

    fun setCardVisibility(visibility: Int) {
        authorCard.visibility = visibility
    }
}
