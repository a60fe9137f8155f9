/*
 * Shows a vertically paged list of story videos, filled from a StoryVideoSource and refreshed by
 * pull-to-refresh, a tab click or a tap on the error view. initView reads the arguments, builds
 * the data source and adapter, wires the pager listeners and registers on the event bus;
 * onDestroyView undoes the bus registration, the pending handler posts and the data source
 * callback. Results come back through DataSourceCallback, which replaces or appends statuses. A
 * delayed scrollCheckTask then tells the current page's fragment that paging has settled. Bus
 * events tagged with this page id preload or advance to the next video, and paging near the end of
 * the list calls loadMore.
 */
package com.weibo.xvideo.story.module

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout

import androidx.viewpager.widget.ViewPager

import cn.ezandroid.ezpermission.Permission

import com.alibaba.android.arouter.facade.annotation.Route
import com.weibo.cd.base.action.Action
import com.weibo.cd.base.action.DelayAction
import com.weibo.cd.base.util.EventBusHelper
import com.weibo.cd.base.util.NetworkUtil
import com.weibo.cd.base.view.ErrorView
import com.weibo.cd.base.view.SwipeRefreshLayout
import com.weibo.cd.base.view.VerticalViewPager
import com.weibo.cd.base.view.bounce.BounceBackVerticalViewPager
import com.weibo.cd.base.view.toast.ToastUtil
import com.weibo.xvideo.base.BaseTrackerFragment
import com.weibo.xvideo.common.net.ErrorCode
import com.weibo.xvideo.common.tracker.ActionTracker
import com.weibo.xvideo.data.entity.Status
import com.weibo.xvideo.data.event.ClickTabEvent
import com.weibo.xvideo.data.response.StatusListResponse
import com.weibo.xvideo.data.source.BaseListDataSource
import com.weibo.xvideo.data.source.DataSourceCallback
import com.weibo.xvideo.extend.bindView
import com.weibo.xvideo.extend.throttleClick
import com.weibo.xvideo.module.video.PlayModeHelper
import com.weibo.xvideo.module.video.VideoInvalidFactor
import com.weibo.xvideo.module.video.manager.StoryPreloadManager
import com.weibo.xvideo.module.video.manager.VideoCacheManager
import com.weibo.xvideo.story.R
import com.weibo.xvideo.story.data.StoryVideoSource
import com.weibo.xvideo.story.data.event.DownloadNextVideoEvent
import com.weibo.xvideo.story.data.event.PlayNextVideoEvent

import me.everything.android.ui.overscroll.IOverScrollStateListener

import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

@Route(path = "/story/main")
class StoryListFragment : BaseTrackerFragment(), SwipeRefreshLayout.OnRefreshListener {

    /**
     * Created once in initView, so it is null before that; every use goes through safe calls.
     */
    protected var adapter: StoryListAdapter? = null
        private set

    private var tid: String? = null
    private var type: Int? = null
    private var index: Int? = null
    /**
     * Set by loadMore and cleared by both data source callbacks, so only one append request runs
     * at a time.
     */
    private var requesting = false

    private var dataSource: BaseListDataSource<Status, StatusListResponse>? = null
    private var dataSourceCallback: DataSourceCallback<Status>? = null
    private val videoPagerBinder = bindView<BounceBackVerticalViewPager>(R.id.video_pager)
    private val refreshLayoutBinder = bindView<SwipeRefreshLayout>(R.id.refresh_layout)
    private val errorViewBinder = bindView<ErrorView>(R.id.error_view)
    private val loadEndLayoutBinder = bindView<LinearLayout>(R.id.load_end_layout)

    /**
     * Read through isSupportFastComment and replaced in initView from the arguments before the
     * adapter is built.
     */
    private var supportFastComment: Boolean? = true
    open val touchDragRatio: Float
        get() = 3.0f
    protected val delayMillis: Long = 250
    /**
     * Posts scrollCheckTask after delayMillis; onDestroyView drops everything still queued here.
     */
    protected val handler = Handler()

    /**
     * Runs only when the pager index is inside the adapter range, so a stale index after the list
     * shrinks is skipped. For example, item 4 with count 5 passes, but item 4 with count 4 does
     * nothing.
     */
    protected val scrollCheckTask: Runnable = Runnable {
        (adapter?.takeIf {videoPager.currentItem <= it.count - 1})?.apply {
            getFragment(videoPager.currentItem).onPageSettled()
        }
    }

    /**
     * Shared by every DownloadNextVideoEvent, so a new event replaces any preload that has not yet
     * fired.
     */
    private val delayAction = DelayAction.create()

    override fun createView(
        inflater: LayoutInflater,
        container: ViewGroup,
        bundle: Bundle?
    ): View = inflater.inflate(R.layout.fragment_story_list, container, false)

    open fun isSupportFastComment() = supportFastComment!!

    protected open fun initDataSource() {
        dataSourceCallback = DataSourceCallback(
                { statuses, append ->
                    requesting = false
                    refreshLayout.isRefreshing = false
                    statuses?.apply {
                        // A refresh replaces the list, and the pager jumps to the first page when
                        // updateStatuses returns true. The settle check is posted afterwards so
                        // the page now showing is notified.
                        if (!append) {
                            if (adapter?.updateStatuses(this) == true) {
                                videoPager.currentItem = 0
                            }
                            handler.postDelayed(scrollCheckTask, delayMillis)
                        } else {
                            // Appended statuses are passed as a new ArrayList copy of the
                            // callback's list.
                            adapter?.appendStatuses(ArrayList(this))
                        }
                        updateEmptyViewVisibility()
                        // The black placeholder background set in initView is removed once there
                        // is at least one status.
                        if (adapter?.hasStatuses() == true) {
                            videoPager.background = null
                        }
                    }
                    // The empty state appears only when an adapter exists with zero items; with a
                    // null adapter the comparison is false and the view hides.
                    errorView.state = if (adapter?.count == 0) ErrorView.STATE_EMPTY else ErrorView.STATE_HIDE
                },
                { e, append ->
                    requesting = false
                    refreshLayout.isRefreshing = false
                    // Failed load-more requests only update the error view; the error toast is
                    // shown only for refreshes.
                    errorView.state = if (adapter?.count == 0) ErrorView.STATE_ERROR else ErrorView.STATE_HIDE
                    if (!append) {
                        ErrorCode.showErrorToast(e.errorCode)
                    }
                })
        dataSource = StoryVideoSource(this, dataSourceCallback!!)
    }

    override fun initView(view: View) {
        // Bundle.getInt returns 0 for a missing key, so type and index become 0 when arguments
        // exist without them. They stay null only when there are no arguments.
        arguments?.apply {
            tid = getString("tid")
            type = getInt("type")
            index = getInt("index")
        }
        // The fast-comment flag defaults to true when the argument (or any argument) is missing.
        supportFastComment = arguments?.getBoolean("support_fast_comment", true) ?: true

        initDataSource()
        adapter = StoryListAdapter(childFragmentManager, getPageId(), isSupportFastComment())
        // Whatever list the data source already holds is shown at once, before any request is
        // made.
        dataSource?.apply {
            list.apply {
                adapter?.updateStatuses(this)
                if (adapter?.hasStatuses() == true) {
                    videoPager.background = null
                }
                handler.postDelayed(scrollCheckTask, delayMillis)
            }
        }
        refreshLayout.setOnRefreshListener(this)
        refreshLayout.setProgressViewOffset(48)
        errorView.throttleClick {
            // Tapping retries only in the error state, not in the empty state.
            if (errorView.state == ErrorView.STATE_ERROR) {
                onRefresh()
            }
        }

        videoPager.apply {
            background = ColorDrawable(Color.BLACK)
            setTouchDragRatioFwd(touchDragRatio)
            setOverScrollStateListener(IOverScrollStateListener { _, oldState, newState ->
                if (oldState == 3 && newState == 0) {
                    if (!NetworkUtil.isNetworkAvailable(mActivity)) {
                        currentStatus?.apply {
                            video?.let {
                                if (VideoCacheManager.isCached(it.videoHdUrl)) {
                                    ToastUtil.showResource(R.string.error_network)
                                }
                            }
                        }
                    }
                }
            })

            this.adapter = this@StoryListFragment.adapter

            setMinPageOffset(0.2f)
            addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
                override fun onPageScrollStateChanged(state: Int) {
                    val current = videoPager.currentItem
                    val count = this@StoryListFragment.adapter?.count ?: 0
                    val fragmentHandler = this@StoryListFragment.handler
                    when (state) {
                        ViewPager.SCROLL_STATE_DRAGGING -> {
                            fragmentHandler.removeCallbacks(scrollCheckTask)
                            // At the last item the settle check is posted again for the same page.
                            // When dragging starts within three items of the end, loadMore runs;
                            // with 10 items that happens from index 7 onwards.
                            if (count > 0 && current >= count - 1) {
                                fragmentHandler.postDelayed(scrollCheckTask, delayMillis)
                            }
                            if (count > 0 && current >= count - 3) {
                                loadMore()
                            }
                        }
                        ViewPager.SCROLL_STATE_SETTLING -> {
                            // Each settle restarts the delay, so the check fires delayMillis after
                            // the latest settle.
                            fragmentHandler.removeCallbacks(scrollCheckTask)
                            fragmentHandler.postDelayed(scrollCheckTask, delayMillis)
                        }
                    }
                }

                override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
                }

                override fun onPageSelected(position: Int) {
                    updateEmptyViewVisibility()
                    // Pull-to-refresh works only while the first page is selected.
                    refreshLayout.isEnabled = position == 0
                }
            })
            // Starts at the index argument, or at 0 when there were no arguments.
            setCurrentItem(index ?: 0)
        }

        EventBusHelper.registerEvent(this)

        updateEmptyViewVisibility()
    }

    open fun refreshIfEmpty() {
        adapter?.apply {
            if (count == 0) {
                onRefresh()
            }
        }
    }

    protected fun updateEmptyViewVisibility() {
        // The end-of-list footer shows only when the list is not empty, the current status has a
        // video and the data source reports nothing more to load.
        if (adapter?.count == 0 || currentStatus?.video == null || dataSource?.hasMore() == true) {
            loadEndLayout.visibility = View.GONE
        } else {
            loadEndLayout.visibility = View.VISIBLE
        }
    }

    override fun lazyLoad() {
        refreshIfEmpty()
    }

    override fun getPageId(): String {
        return "1023"
    }

    override fun onRefresh() {
        if (NetworkUtil.isNetworkAvailable(mActivity)) {
            refreshLayout.isRefreshing = true
            // When the adapter exists but is empty, the current error or empty state stays visible
            // during the refresh.
            if (adapter == null || adapter?.count != 0) {
                errorView.state = ErrorView.STATE_HIDE
            }
            dataSource?.request(false)
        } else {
            refreshLayout.isRefreshing = false
            errorView.state = if (adapter?.count == 0) ErrorView.STATE_ERROR else ErrorView.STATE_HIDE
            ToastUtil.showResource(R.string.error_network)
        }
        // The refresh is tracked even when there is no network and no request is made.
        ActionTracker.trackEvent(getPageId(), "101")
    }

    open fun loadMore() {
        // requesting is claimed before the hasMore check and released when nothing is left. A
        // request is sent only with network, no other request running and more data available; the
        // event is tracked on every call.
        if (NetworkUtil.isNetworkAvailable(mActivity) && !requesting) {
            requesting = true
            if (dataSource?.hasMore() == true) {
                dataSource?.request(true)
            } else {
                requesting = false
            }
        }
        ActionTracker.trackEvent(getPageId(), "102")
    }

    /**
     * Null when there is no adapter or getStatus has no status at the current index.
     */
    private val currentStatus get() = adapter?.getStatus(videoPager.currentItem)

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        adapter?.apply {
            // The hide state is passed to the visible child fragment only when the pager index is
            // inside the adapter range.
            if (videoPager.currentItem <= count - 1) {
                getFragment(videoPager.currentItem).setUserVisibleHint(!hidden)
            }
        }
    }

    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        adapter?.apply {
            if (videoPager.currentItem <= count - 1) {
                getFragment(videoPager.currentItem).setUserVisibleHint(isVisibleToUser)
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: DownloadNextVideoEvent) {
        // The STORAGE permission group is checked on every event before anything is preloaded.
        val permission = Permission(*Permission.STORAGE)
        // Preloading needs the storage permissions, and it reacts only to events aimed at
        // this page.
        if (event.pageID == getPageId() && permission.available(mActivity)) {
            // The preload target is the page after the current one; nothing happens when the
            // current page is the last.
            val index = videoPager.currentItem + 1
            adapter?.apply {
                if (index < count) {
                    getStatus(index)?.apply {
                        // reset() cancels any preload still pending, so only the newest next video
                        // is fetched once its VideoInvalidFactor condition allows it.
                        delayAction.reset().addFactor(VideoInvalidFactor(mActivity, this, "2")).setAction(Action {
                            // The download starts only if the status has a video with an HD url.
                            // The second argument is true when the play mode is anything other
                            // than single mode.
                            video?.videoHdUrl?.let {
                                StoryPreloadManager.startDownload(it, PlayModeHelper.currentMode != PlayModeHelper.modeSingle)
                            }
                        }).start()
                    }
                }
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: PlayNextVideoEvent) {
        if (event.pageID == getPageId()) {
            val index = videoPager.currentItem + 1
            adapter?.apply {
                if (index < count) {
                    // After the animated move to the next page, the same within-three-of-the-end
                    // rule as dragging decides whether to load more.
                    videoPager.setCurrentItem(index, true)
                    val current = videoPager.currentItem
                    val count = adapter?.count ?: 0
                    if (count > 0 && current >= count - 3) {
                        loadMore()
                    }
                }
            }
        }
    }

    @Subscribe
    fun onEvent(event: ClickTabEvent) {
        // Only a click on tab index 1 triggers a refresh here.
        if (event.tabIndex == 1) {
            onRefresh()
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        EventBusHelper.unregisterEvent(this)
        // Passing null removes every queued post on this handler, including scrollCheckTask.
        handler.removeCallbacksAndMessages(null)
        // The callback is detached and dropped, so results that arrive later no longer reach this
        // fragment's views.
        dataSource?.removeCallback(dataSourceCallback)
        dataSourceCallback = null
    }

    /**
     * The views are read through bindView delegates by resource id from the layout inflated in
     * createView.
     */
    protected val videoPager by videoPagerBinder

    protected val refreshLayout by refreshLayoutBinder

    private val errorView by errorViewBinder

    private val loadEndLayout by loadEndLayoutBinder

}
