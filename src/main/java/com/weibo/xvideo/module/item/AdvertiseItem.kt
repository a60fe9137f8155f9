/*
 * Shows an advertisement's own view inside a fixed-height container in a list row. bindView sizes
 * the container once for each row view; bindData moves the ad's view into that container and
 * renders it. bindView must run before bindData, because container is lateinit.
 */
package com.weibo.xvideo.module.item

import android.view.View
import android.view.ViewGroup

import com.weibo.cd.base.adapter.Item
import com.weibo.cd.base.util.ScreenUtil
import com.weibo.xvideo.base.R
import com.weibo.xvideo.data.entity.Advertise
import com.weibo.xvideo.extend.dpToPx

class AdvertiseItem : Item<Advertise> {

    private lateinit var container: ViewGroup

    override fun bindData(advertise: Advertise, position: Int) {
        (advertise.view.parent as? ViewGroup)?.removeAllViews()
        // Clears any ad left in this row from an earlier bind.
        container.removeAllViews()
        container.addView(advertise.view)
        advertise.view.render()
    }

    override fun getLayoutResId(): Int
        = R.layout.item_advertise

    override fun bindView(root: View) {
        // For example, a 1080px-wide screen gives 1080 / 1.77 ≈ 610px, plus 40dp converted to
        // pixels.
        container = root.findViewById(R.id.video_advertise)
        // Roughly 16:9 video area plus 40dp
        container.layoutParams.height = Math.round(ScreenUtil.getScreenWidth() / 1.77F) + 40.dpToPx(root.context)
    }
}
