/*
 * Shows a recommended Status as a list row. bindView looks up the five child views once, and
 * bindData or bindStatus then fills them, so bindView must run before any data is bound. A null
 * status leaves every view as it was.
 */
package com.weibo.xvideo.video.module.detail

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.bumptech.glide.request.RequestOptions
import com.weibo.cd.base.adapter.Item
import com.weibo.cd.base.util.DateUtil
import com.weibo.xvideo.data.entity.Status
import com.weibo.xvideo.module.util.VideoUtil
import com.weibo.xvideo.util.formatCountChinese as formatCount
import com.weibo.xvideo.util.getString
import com.weibo.xvideo.video.R

class RecommendItem : Item<Status> {

    /**
     * These lateinit views are assigned only in bindView, so binding data before bindView throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var image: ImageView
    private lateinit var time: TextView
    private lateinit var text: TextView
    private lateinit var name: TextView
    private lateinit var count: TextView

    override fun getLayoutResId(): Int
        = R.layout.item_recommend

    override fun bindView(root: View) {
        image = root.findViewById(R.id.recommend_image)
        time = root.findViewById(R.id.recommend_time)
        text = root.findViewById(R.id.recommend_text)
        name = root.findViewById(R.id.recommend_name)
        count = root.findViewById(R.id.recommend_count)
    }

    override fun bindData(data: Status?, position: Int) {
        bindStatus(data as Status?, position)
    }

    fun bindStatus(status: Status?, position: Int) {
        if (status != null) {
            val video = status.video
            // Without a video, the cover and duration are not set and keep whatever a previously
            // bound status put there; title, author and count are still updated.
            if (video != null) {
                Glide.with(image)
                        .load(VideoUtil.getMediumUrl(video.imageUrl))
                        .apply(
                                RequestOptions().placeholder(R.drawable.shape_cover).centerCrop()
                        )
                        .transition(DrawableTransitionOptions.withCrossFade())
                        .into(image)
                // duration is in seconds, the formatter expects milliseconds
                time.text = DateUtil.formatDuration(video.duration * 1000)
            }
            text.text = status.title
            name.text = status.user.nickname
            // The play_count string serves as a format template, and the count formatted by
            // formatCountChinese is its one argument.
            count.text = getString(R.string.play_count).format(status.playCount.formatCount())
        }
    }
}
