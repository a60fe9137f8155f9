/*
 * Fills a recommendation card from the status list in the detail data, showing at most three mini
 * video items at first and appending the rest when the "more" view is tapped. Each updateView call
 * clears and rebuilds the container, and addItems creates one mini item per status that forwards
 * its tap to onItemClick. A null or empty list hides the whole card. onDestroy calls
 * releasePreload on the data only when the fragment is being removed or the activity is finishing.
 */
package com.weibo.xvideo.video.module.detail.segment

import android.view.View
import android.widget.LinearLayout
import com.weibo.cd.base.BaseActivity
import com.weibo.cd.base.BaseFragment
import com.weibo.cd.base.segment.BaseSegment
import com.weibo.cd.base.util.UIHelper
import com.weibo.xvideo.data.entity.Status
import com.weibo.xvideo.extend.throttleClick
import com.weibo.xvideo.module.item.VideoItemMini
import com.weibo.xvideo.video.R
import com.weibo.xvideo.video.module.detail.DetailData

private const val POLL_COUNT = 3

class RecommendSegment(
    activity: BaseActivity,
    layout: View,
    data: DetailData,
    private var onItemClick: (Status) -> Unit,
    fragment: BaseFragment?
) : BaseSegment<DetailData>(activity, fragment, data) {

    private val card = layout.findViewById<View>(R.id.video_recommend_card)
    private val container = layout.findViewById<LinearLayout>(R.id.video_recommend_container)
    private val moreView = layout.findViewById<LinearLayout>(R.id.video_recommend_more)

    fun updateView() {
        val statuses = data.statusList
        if (statuses.isNullOrEmpty()) {
            card.visibility = View.GONE
            return
        }
        val subList = ArrayList<Status>()
        // Clearing first keeps repeated updateView calls from stacking a second copy of the items.
        container.removeAllViews()
        // With 5 statuses, items 0 to 2 show now and items 3 and 4 are added on tap; with exactly
        // 3, the else branch shows all of them and hides "more".
        if (statuses.size > POLL_COUNT) {
            // show the first items, the rest once "more" is tapped
            subList.addAll(statuses.subList(0, POLL_COUNT))
            addItems(subList)
            moreView.visibility = View.VISIBLE
            // The remaining items come from the list captured here, so a tap after data.statusList
            // changes still appends the older items.
            moreView.throttleClick {
                // Hiding the view first stops a second tap from appending the remaining items
                // again.
                moreView.visibility = View.GONE
                val remainList = ArrayList<Status>()
                remainList.addAll(statuses.subList(POLL_COUNT, statuses.size))
                addItems(remainList)
            }
        } else {
            moreView.visibility = View.GONE
            addItems(statuses)
        }
        card.visibility = View.VISIBLE
    }

    fun setCardVisibility(visibility: Int) {
        card.visibility = visibility
    }

    private fun addItems(statuses: List<Status>) {
        for (status in statuses) {
            val miniItem = VideoItemMini()
            val itemLayout = UIHelper.inflate(mActivity, miniItem.layoutResId, container, false)
            miniItem.bindView(itemLayout)
            miniItem.bindData(status, 0)
            container.addView(itemLayout)
            itemLayout.throttleClick {
                onItemClick(status)
            }
        }
    }

    override fun onDestroy() {
        // With no fragment, only a finishing activity triggers the release.
        if (mFragment?.isRemoving == true || mActivity.isFinishing) {
            data.releasePreload()
        }
    }
}
