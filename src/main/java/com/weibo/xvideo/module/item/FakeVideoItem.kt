/*
 * Placeholder video row that only sizes its cover image to full screen width and 16:9 height on
 * each bind; the Status data itself is ignored.
 */
package com.weibo.xvideo.module.item

import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout

import com.weibo.cd.base.adapter.Item
import com.weibo.cd.base.util.ScreenUtil
import com.weibo.xvideo.base.R
import com.weibo.xvideo.data.entity.Status

class FakeVideoItem : Item<Status> {

    lateinit var fakeCover: ImageView

    override fun bindData(data: Status?, position: Int) {
        // Full width, 16:9 height
        val params = RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Math.round(ScreenUtil.getScreenWidth() / 16f * 9))
        // For example, a 1080px-wide screen gives 1080 / 16 * 9 = 607.5, which rounds to 608px
        // high.
        fakeCover.layoutParams = params
    }

    override fun getLayoutResId(): Int
        = R.layout.item_fake_video

    override fun bindView(root: View) {
        fakeCover = root.findViewById(R.id.fake_cover)
    }
}
