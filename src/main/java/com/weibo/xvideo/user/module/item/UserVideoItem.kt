/*
 * Video list item for a user's posts: it reuses VideoItem's binding and then replaces the text
 * line with the publish date. bindData expects a Status and forwards it to bindStatus, which runs
 * the parent binding first so the overrides below win.
 */
package com.weibo.xvideo.user.module.item

import android.view.View
import com.weibo.cd.base.BaseActivity
import com.weibo.cd.base.util.DateUtil
import com.weibo.xvideo.common.video.ListVideoPlayHelper
import com.weibo.xvideo.data.entity.Status
import com.weibo.xvideo.extend.clickWithTrigger
import com.weibo.xvideo.module.item.VideoItem
import com.weibo.xvideo.user.R
import java.util.Date

class UserVideoItem(
    private val activity: BaseActivity,
    helper: ListVideoPlayHelper,
    onClickPlay: ((Int) -> Unit)? = null,
    onClickComment: ((Int) -> Unit)? = null,
    onClickToolbar: ((Int) -> Unit)? = null
) : VideoItem(activity, helper, onClickPlay, onClickComment, onClickToolbar) {

    override fun bindData(data: Any?, type: Int) {
        // The cast throws for anything else, null included.
        data as Status
        bindStatus(data, type)
    }

    override fun bindStatus(status: Status, type: Int) {
        super.bindStatus(status, type)
        // The extra view is hidden for every item in this list.
        extraView().visibility = View.GONE
        // createTime is read as epoch milliseconds and formatted by DateUtil into the publish_date
        // string.
        val publishDate = DateUtil.formatDate(activity, Date(status.createTime))
        textView().text = activity.getString(R.string.publish_date, publishDate)
        textView().clickWithTrigger {
        }
    }
}
