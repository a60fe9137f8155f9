/*
 * Shows a tabbed home screen of video lists. Categories from ConfigManager become tabs and pager
 * pages, and each page is a VideoListFragment given a cid and a channel. A single VideoPlayer
 * belongs to this fragment: when a tab loses selection, that page gets the current playback
 * position and the player stops. Paired listeners keep the tab strip and the pager in step. An
 * orientation sensor runs only while the fragment is resumed and visible. A mute toggle flips a
 * shared flag and posts an event that every subscriber, including this fragment, uses to update
 * its icon.
 */
package com.weibo.xvideo.video.module.home

import android.app.Activity
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import androidx.viewpager.widget.ViewPager
import com.alibaba.android.arouter.facade.annotation.Route
import com.weibo.cd.base.util.EventBusHelper
import com.weibo.cd.base.util.NetworkUtil
import com.weibo.cd.base.util.OrientationSensor
import com.weibo.cd.base.util.OrientationSensor.OnOrientationListener
import com.weibo.cd.base.view.ErrorView
import com.weibo.cd.base.view.tab.TabLayout
import com.weibo.cd.base.view.tab.TabLayout.OnTabSelectedListener
import com.weibo.cd.base.view.tab.TabLayout.Tab
import com.weibo.cd.base.view.tab.TabLayout.TabLayoutOnPageChangeListener
import com.weibo.cd.base.view.tab.TabLayout.ViewPagerOnTabSelectedListener
import com.weibo.cd.base.view.toast.ToastUtil
import com.weibo.xvideo.base.BaseTrackerFragment
import com.weibo.xvideo.common.player.VideoPlayer
import com.weibo.xvideo.data.constant.mute as isMute
import com.weibo.xvideo.data.event.VideoMuteEvent
import com.weibo.xvideo.extend.bindView
import com.weibo.xvideo.extend.throttleClick
import com.weibo.xvideo.module.config.Category
import com.weibo.xvideo.module.config.ConfigManager
import com.weibo.xvideo.module.video.ContinuePlayHelper
import com.weibo.xvideo.video.R
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

@Route(path = "/video/main")
class VideoFragment : BaseTrackerFragment() {
    private val tabLayout by bindView<TabLayout>(R.id.tabs)
    private val viewPager by bindView<ViewPager>(R.id.pager)
    private val errorView by bindView<ErrorView>(R.id.error_view)
    private val mute by bindView<ImageView>(R.id.volume)
    private lateinit var pagerAdapter: SectionsPagerAdapter
    /**
     * getItem reads this to assign channels, and updateTabs recomputes it on every refresh.
     */
    private var defaultIndex = 0
    private var orientationSensor: OrientationSensor? = null

    /**
     * updateTabs refills this local copy of ConfigManager.categories, and the adapter's count and
     * cids come from it, so any change to it must be followed by notifyDataSetChanged.
     */
    private var categories : ArrayList<Category> = ArrayList()

    override fun createView(
        inflater: LayoutInflater,
        container: ViewGroup,
        savedInstanceState: Bundle?
    ): View {
        val root = inflater.inflate(R.layout.fragment_home, container, false)
        return root
    }

    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        if (isAdded) {
            val fragment = getChildFragment(viewPager.currentItem)
            // Assigning the child's own hint back to it runs its setUserVisibleHint again, so the
            // child can react to this parent's new visibility.
            if (fragment?.isAdded == true) fragment.userVisibleHint = fragment.userVisibleHint
            if (isVisibleOnScreen()) orientationSensor?.enable()
            else orientationSensor?.disable()
        }
    }

    private fun getChildFragment(index: Int): Fragment? {
        // This treats the order of childFragmentManager.fragments as pager position, and any index
        // outside that list gives null.
        if (index < 0 || index >= childFragmentManager.fragments.size) return null
        return childFragmentManager.fragments[index]
    }

    override fun onViewCreated(view: View) {
        pagerAdapter = SectionsPagerAdapter(childFragmentManager)
        viewPager.adapter = pagerAdapter
        viewPager.addOnPageChangeListener(TabLayoutOnPageChangeListener(tabLayout))
        tabLayout.addOnTabSelectedListener(ViewPagerOnTabSelectedListener(viewPager))
        tabLayout.addOnTabSelectedListener(object : OnTabSelectedListener {
            override fun onTabSelected(tab: Tab) {
            }

            override fun onTabUnselected(tab: Tab) {
                val fragment = getChildFragment(tab.position)
                // The cast relies on getItem creating only VideoListFragment pages. The position
                // is read before stop so the page can later resume from it.
                if (fragment?.isAdded == true) (fragment as VideoListFragment).setPendingPosition(videoPlayer.getCurrentPosition())
                videoPlayer.stop()
            }

            override fun onTabReselected(tab: Tab?) {
            }
        })
        // A tap retries only from the error state and is ignored while loading; loading ends when
        // updateTabs sets either the error or the hide state.
        errorView.withGreyProgress().throttleClick {
            // 1 = error state, 2 = loading state
            if (errorView.getState() == ErrorView.STATE_ERROR) {
                errorView.setState(ErrorView.STATE_LOADING)
                refreshCategories()
            }
        }

        // The selected state means sound is on, so the icon always shows the inverse of the mute
        // flag.
        mute.isSelected = !isMute
        mute.throttleClick {
            isMute = !isMute
            isSelected = !isMute
            // This fragment's own onEvent also receives the event and sets the same icon state
            // again.
            EventBusHelper.postEvent(VideoMuteEvent())
        }
        updateTabs()

        orientationSensor = OrientationSensor(activity as Activity, object : OnOrientationListener {
            override fun onLandscape(orientation: Int) {
                // Landscape is ignored unless the shared player is in a playback state.
                if (videoPlayer.isInPlaybackState()) {
                    val fragment = getChildFragment(viewPager.currentItem)
                    if (fragment?.isAdded == true) (fragment as VideoListFragment).openFullscreen(orientation == 8)
                }
            }
        })
        // Registration here is paired with unregistration in onDestroyView, so it follows the view
        // lifecycle.
        EventBusHelper.registerEvent(this)
    }

    override fun onResume() {
        // The player is handed to ContinuePlayHelper on every resume, before the base class's
        // onResume runs.
        ContinuePlayHelper.setPlayer(videoPlayer)
        super.onResume()
        if (isVisibleOnScreen()) orientationSensor?.enable()
    }

    override fun onPause() {
        super.onPause()
        orientationSensor?.disable()
    }

    private fun refreshCategories() {
        if (NetworkUtil.isNetworkAvailable(context)) {
            ConfigManager.requestConfig {
                updateTabs()
            }
        } else {
            // When offline, tabs are still rebuilt from the cached categories after one second,
            // and a network error toast is shown; if the list is still empty, the error view
            // returns.
            val handler = Handler(Looper.getMainLooper())
            handler.postDelayed({
                updateTabs()
                ToastUtil.showResource(R.string.error_network)
            }, 1000)
        }
    }

    private fun updateTabs() {
        categories.clear()
        categories.addAll(ConfigManager.categories)
        // This must be recomputed before the adapter is notified, since getItem reads defaultIndex
        // when the pager creates fragments, which a laid-out pager does within the notify.
        defaultIndex = findDefaultIndex()
        pagerAdapter.notifyDataSetChanged()
        // An empty list shows the error view for retry and hides the tab strip.
        if (categories.isEmpty()) {
            errorView.setState(ErrorView.STATE_ERROR)
            tabLayout.visibility = View.GONE
            tabLayout.removeAllTabs()
        } else {
            errorView.setState(ErrorView.STATE_HIDE)
            tabLayout.visibility = View.VISIBLE
            tabLayout.removeAllTabs()
            for (category in categories) {
                val newTab = tabLayout.newTab()
                newTab.setText(category.text)
                tabLayout.addTab(newTab)
            }
            // Setting the limit to size minus one keeps every page alive, so
            // childFragmentManager.fragments holds all pages; for example, 4 categories give a
            // limit of 3.
            viewPager.offscreenPageLimit = categories.size - 1
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: VideoMuteEvent) {
        mute.isSelected = !isMute
    }

    inner class SectionsPagerAdapter(fm: FragmentManager) :
        FragmentPagerAdapter(
            fm
        ) {
        override fun getItem(position: Int): Fragment {
            val fragment = VideoListFragment()

            val args = Bundle()
            args.putString("key_cid", categories[position].cid)
            // The default category gets channel 0; those before it are shifted up by one
            if (position < defaultIndex) {
                args.putInt("key_channel", position + 1)
            } else if (position == defaultIndex) {
                args.putInt("key_channel", 0)
            } else {
                args.putInt("key_channel", position)
            }
            fragment.arguments = args
            return fragment
        }

        override fun getCount(): Int {
            return categories.size
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // The shared player is released when the view goes away, because every page played through
        // it.
        videoPlayer.release()
        EventBusHelper.unregisterEvent(this)
    }

    // Index of the category with cid "1", or the category count if there is none
    private fun findDefaultIndex(): Int {
        categories.forEachIndexed { index, category ->
            if (category.cid == "1") {
                return index
            }
        }
        // Returning the size puts every position below defaultIndex in getItem, so the channels
        // run from 1 to n with no 0.
        return categories.size
    }

    /**
     * This one player is shared by all pages through the parent and is created when the fragment
     * is constructed.
     */
    private val videoPlayer : VideoPlayer = VideoPlayer()
}
