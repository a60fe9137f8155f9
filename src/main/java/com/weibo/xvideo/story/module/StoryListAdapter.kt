/*
 * Feeds a ViewPager with StoryDetailFragment pages, one per Status in statusList, and caches each
 * fragment by its Status until the pager destroys it. A new fragment gets the full Status, or only
 * the lid when the status has no video, plus the page id and fast-comment flag. updateStatuses
 * replaces the list and appendStatuses adds unseen statuses at the end; both call
 * notifyDataSetChanged. After that, getItemPosition finds each fragment's new index by its status
 * or drops it.
 */
package com.weibo.xvideo.story.module

import android.os.Bundle
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.viewpager.widget.PagerAdapter
import com.weibo.xvideo.data.entity.Status
import com.weibo.xvideo.story.module.StoryDetailFragment.Companion.KEY_LID
import com.weibo.xvideo.story.module.StoryDetailFragment.Companion.KEY_PAGE_ID
import com.weibo.xvideo.story.module.StoryDetailFragment.Companion.KEY_STATUS
import com.weibo.xvideo.story.module.StoryDetailFragment.Companion.KEY_SUPPORT_FAST_COMPLETE_COMMENT
import com.weibo.xvideo.story.module.UpdatableFragmentPagerAdapter

/**
 * 适配器
 */
class StoryListAdapter(
        fm: FragmentManager,
        private var pageId: String,
        private var supportFastComment: Boolean
) : UpdatableFragmentPagerAdapter(fm) {
    private val statusList = ArrayList<Status>()
    /**
     * Keyed by Status, so lookups depend on Status equality; an entry lives from getFragment until
     * destroyItem or updateStatuses removes it.
     */
    private val fragmentCache = HashMap<Status, StoryDetailFragment>()
    private var needsRefresh = false

    override fun getItem(position: Int): Fragment = getFragment(position)

    override fun getItemPosition(`object`: Any): Int {
        return if (needsRefresh) {
            PagerAdapter.POSITION_NONE
        } else {
            // The fragment's index is found by matching its status against the list, so with [A,
            // B, C] a fragment holding B reports 1. A fragment whose status is gone, or that is
            // not yet loaded, gets POSITION_NONE and is removed.
            val f = `object` as StoryDetailFragment
            for (p in 0 until statusList.size) {
                if (statusList[p] == f.getStatus()) {
                    return p
                }
            }
            PagerAdapter.POSITION_NONE
        }
    }

    fun getFragment(position: Int): StoryDetailFragment {
        val status = statusList[position]
        // A cached fragment is reused as is; the arguments below are built only on first creation.
        var fragment = fragmentCache[status]
        if (fragment == null) {
            fragment = StoryDetailFragment()
            val bundle = Bundle()
            if (status.video == null) {
                bundle.putLong(KEY_LID, status.lid)
            } else {
                bundle.putSerializable(KEY_STATUS, status)
            }
            bundle.putBoolean(KEY_SUPPORT_FAST_COMPLETE_COMMENT, supportFastComment)
            bundle.putString(KEY_PAGE_ID, pageId)
            fragment.arguments = bundle
            fragmentCache[status] = fragment
        }
        return fragment
    }

    /**
     * Item ids are the status lid; any position outside the list yields 0.
     */
    override fun getItemId(position: Int): Long {
        if (position >= 0 && position <= statusList.size - 1) {
            return statusList[position].lid
        }
        return 0
    }

    override fun getCount(): Int {
        return statusList.size
    }

    override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
        super.destroyItem(container, position, `object`)
        // The cache entry is dropped so the next getItem builds a fresh fragment. Positions beyond
        // the current list, as after it has shrunk, skip the removal.
        if (position >= 0 && position < statusList.size) {
            fragmentCache.remove(statusList[position])
        }
    }

    fun hasStatuses(): Boolean {
        return statusList.isNotEmpty()
    }

    fun getStatus(position: Int): Status? {
        return if (position >= 0 && position <= statusList.size - 1) {
            statusList[position]
        } else null
    }

    /**
     * 更新数据
     */
    @JvmOverloads
    fun updateStatuses(newData: List<Status>?, force: Boolean = false): Boolean {
        // The list is replaced only for non-empty data holding at least one unseen status, or for
        // empty data with force. With [A, B], passing [A] returns false and changes nothing,
        // passing [A, C] replaces the list, and null always returns false.
        if (((newData?.isNotEmpty() == true) && !statusList.containsAll(newData)) || (newData?.isEmpty() == true && force)) {
            // 移除已被删除的Fragment Item
            fragmentCache.keys.retainAll(newData ?: emptyList())
            statusList.clear()

            statusList.addAll(newData ?: emptyList())
            notifyDataSetChanged()
            return true
        }
        return false
    }

    /**
     * 分页，追加数据
     */
    fun appendStatuses(newData: MutableList<Status>?) {
        if (newData != null && newData.isNotEmpty()) {
            // 去重
            newData.removeAll(statusList)
            statusList.addAll(newData)
            notifyDataSetChanged()
        }
    }
}
