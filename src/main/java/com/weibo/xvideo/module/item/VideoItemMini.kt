/*
 * Shows one Status as a compact video row: bindView looks up the child views once, then bindData
 * fills them for each item. bindView must run before bindData, because reading an unset lateinit
 * field throws. Clicking the row passes the bound status to the constructor's onClick.
 */
package com.weibo.xvideo.module.item

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.weibo.cd.base.adapter.Item
import com.weibo.cd.base.util.DateUtil
import com.weibo.xvideo.base.R
import com.weibo.xvideo.data.entity.Status
import com.weibo.xvideo.extend.throttleClick
import com.weibo.xvideo.module.util.VideoUtil
import com.weibo.xvideo.util.formatCountChinese
import com.weibo.xvideo.util.getString

class VideoItemMini(val onClick: (Status) -> Unit = { }) : Item<Status> {

    private lateinit var rootView: View

    private lateinit var image: ImageView
    private lateinit var time: TextView
    private lateinit var text: TextView
    private lateinit var name: TextView
    private lateinit var count: TextView

    override fun getLayoutResId(): Int {
        return R.layout.item_video_mini
    }

    override fun bindView(root: View) {
        this.rootView = root

        image = root.findViewById(R.id.video_image)
        time = root.findViewById(R.id.video_time)
        text = root.findViewById(R.id.video_text)
        name = root.findViewById(R.id.video_name)
        count = root.findViewById(R.id.video_count)
    }

    override fun bindData(data: Status?, position: Int) {
        // A null status leaves every view and the click listener as they were.
        data?.let { status ->
            status.video?.run {
                VideoUtil.loadCover(this, image, 2)
                // The duration is multiplied by 1000 before formatting, so 65 becomes 65000.
                time.text = DateUtil.formatDuration(duration * 1000)
            } ?: run {
                image.setImageDrawable(null)
                time.text = ""
            }

            text.text = status.buildDisplayText(text.context, text.textSize)
            name.text = status.user.nickname

            // The play_count string is used as a format pattern, and the formatted play count is
            // inserted into it.
            count.text = getString(R.string.play_count).format(status.playCount.formatCountChinese())

            // The listener is set again on every bind so the click always reports the status bound
            // most recently.
            rootView.throttleClick { onClick(status) }
        }
    }
}
