/*
 * Shows one channel's home video feed, identified by `cid`. Video pages and stream ads come from
 * two parallel requests, and the ads are woven into the video list. The feed plays inline through
 * one shared player taken from ContinuePlayHelper. Until both requests report back through
 * `onRequestsFinished`, a placeholder adapter of empty rows is shown with scrolling locked. After
 * that, the real adapter takes over and playback starts. Flags for detail or fullscreen launches
 * and a pause counter decide when lifecycle, scroll and player callbacks may pause, resume or
 * advance playback.
 */
package com.weibo.xvideo.video.module.home

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.app.ActivityCompat
import androidx.core.app.ActivityOptionsCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.SimpleItemAnimator
import com.alibaba.android.arouter.launcher.ARouter
import com.kk.taurus.playerbase.event.OnPlayerEventListener
import com.kk.taurus.playerbase.player.IPlayer
import com.kk.taurus.playerbase.receiver.ReceiverGroup
import com.weibo.cd.base.adapter.BaseRecyclerCommonAdapter
import com.weibo.cd.base.adapter.Item
import com.weibo.cd.base.adapter.OnLoadMoreListener
import com.weibo.cd.base.util.EventBusHelper
import com.weibo.cd.base.util.NetworkUtil
import com.weibo.cd.base.view.ErrorView
import com.weibo.cd.base.view.SwipeRefreshLayout
import com.weibo.cd.base.view.recycler.RecyclerViewEx
import com.weibo.cd.base.view.recycler.ScrollableLinearLayoutManager
import com.weibo.cd.base.view.toast.ToastUtil
import com.weibo.xvideo.advertise.AdvertiseHelper
import com.weibo.xvideo.base.BaseTrackerFragment
import com.weibo.xvideo.common.calculator.ItemActiveCallback
import com.weibo.xvideo.common.player.VideoPlayer
import com.weibo.xvideo.common.tracker.ActionTracker
import com.weibo.xvideo.data.constant.App
import com.weibo.xvideo.data.constant.mute
import com.weibo.xvideo.data.entity.Advertise
import com.weibo.xvideo.data.entity.Status
import com.weibo.xvideo.data.entity.Typeable
import com.weibo.xvideo.data.event.ClickTabEvent
import com.weibo.xvideo.data.event.CommentEvent
import com.weibo.xvideo.data.event.FavoriteEvent
import com.weibo.xvideo.data.event.PraiseEvent
import com.weibo.xvideo.data.event.VideoMuteEvent
import com.weibo.xvideo.data.event.VideoShareWeiboEvent
import com.weibo.xvideo.data.source.DataSourceCallback
import com.weibo.xvideo.extend.bindView
import com.weibo.xvideo.extend.throttleClick
import com.weibo.xvideo.module.item.AdvertiseItem
import com.weibo.xvideo.module.item.FakeVideoItem
import com.weibo.xvideo.module.item.VideoItem
import com.weibo.xvideo.module.item.VideoItemActivateCalculator
import com.weibo.xvideo.module.manager.ShareVideoHelper
import com.weibo.xvideo.module.manager.VideoSourceManager
import com.weibo.xvideo.module.video.ContinuePlayHelper
import com.weibo.xvideo.module.video.ListPlayHelper
import com.weibo.xvideo.module.video.PlayModeHelper
import com.weibo.xvideo.module.video.VideoDataSource
import com.weibo.xvideo.module.video.receiver.ReceiverGroupHelper
import com.weibo.xvideo.module.video.receiver.VideoActionTrackerHelper
import com.weibo.xvideo.video.R
import com.weibo.xvideo.video.datasource.HomeVideoSource
import com.weibo.xvideo.video.module.detail.DetailActivity
import java.io.Serializable
import java.util.ArrayList
import java.util.concurrent.atomic.AtomicInteger
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * Acts as the player's event listener, the adapter's load-more listener and the pull-to-refresh
 * listener. The flags `launchingDetail` and `fullscreenOpened` are set before another page takes
 * the shared player. `onResume` reads them to choose how to reattach, then clears them.
 */
class VideoListFragment : BaseTrackerFragment(), OnPlayerEventListener, OnLoadMoreListener,
    SwipeRefreshLayout.OnRefreshListener {

    private val errorView by bindView<ErrorView>(R.id.error_view)
    private val refreshLayout by bindView<SwipeRefreshLayout>(R.id.refresh_layout)
    private val recyclerView by bindView<RecyclerViewEx>(R.id.recycler_view)
    private lateinit var layoutManager: ScrollableLinearLayoutManager
    private lateinit var videoAdapter: BaseRecyclerCommonAdapter<Typeable>
    private lateinit var dataSource: HomeVideoSource
    private lateinit var dataSourceCallback: DataSourceCallback<Status>
    private lateinit var playHelper: ListPlayHelper
    private lateinit var fakeAdapter: BaseRecyclerCommonAdapter<Status>
    private lateinit var receiverGroup: ReceiverGroup
    private lateinit var cid: String
    /**
     * Shared player from ContinuePlayHelper; `onResume` fetches it again in case another page
     * replaced it.
     */
    private var player: VideoPlayer? = null
    private val advertiseList = ArrayList<Advertise>()
    private var channel: Int = 0
    /**
     * Counts the open reasons to stay paused: lifecycle pauses and VideoItem pause callbacks add
     * one, and resumes remove one. It starts at 1, so the first `onResume` brings it to 0.
     * `playNextVideo` only advances while it is 0 or below.
     */
    private var pauseCount = 1
    private var loading = false
    /**
     * Set just before DetailActivity starts. While set, `onPause` skips pausing and the scroll,
     * activation and player callbacks return early.
     */
    private var launchingDetail = false
    private var fullscreenOpened = false
    private var pausedByPage = false  // 标记是否因页面不可见而暂停
    private var scrolling = false
    /**
     * Two counted requests per refresh: the stream-ad fetch and the first data page. The list is
     * only swapped in once both have called `onRequestsFinished`.
     */
    private val pendingRequests = AtomicInteger(2)
    private var pendingPosition = 0  // 待播放位置
    private var currentAdvertise: Advertise? = null

    /**
     * Only read in `setUserVisibleHint`, when the page becomes visible while the player is not in
     * a playback state.
     */
    fun setPendingPosition(position: Int) {
        pendingPosition = position
    }

    /**
     * 打开全屏页面
     */
    fun openFullscreen(reversed: Boolean = false) {
        // The guard keeps repeated toggles from opening the fullscreen page twice.
        if (fullscreenOpened) return
        val currentStatus = (player?.getDataSource() as? VideoDataSource)?.status
        if (currentStatus != null) {
            // The flag is set before navigating, so the `onPause` that follows leaves the shared
            // player playing. Nothing opens when the player's source is not a VideoDataSource with
            // a status.
            fullscreenOpened = true
            ARouter.getInstance().build("/video/fullscreen")
                .withSerializable("status", currentStatus)
                .withString("cid", cid)
                .withBoolean("reverse", reversed)
                .withString("source", "home_$cid")
                .navigation(activity)
        }
    }

    override fun createView(inflater: LayoutInflater, container: ViewGroup, bundle: Bundle?): View {
        return inflater.inflate(R.layout.page_refresh_recycle, container, false)
    }

    override fun initView(view: View) {
        // A missing `cid` falls back to "1", which `getPageId` also uses for non-numeric ids. A
        // missing channel falls back to 0.
        cid = arguments?.getString("key_cid", "1") ?: "1"
        channel = arguments?.getInt("key_channel", 0) ?: 0
        view.setBackgroundColor(Color.WHITE)
        // 设置RefreshLayout事件
        refreshLayout.setOnRefreshListener(this)
        // 设置RecyclerView配置
        layoutManager = ScrollableLinearLayoutManager(context)
        recyclerView.layoutManager = layoutManager
        (recyclerView.itemAnimator as SimpleItemAnimator).supportsChangeAnimations = false
        // 设置ErrorView事件
        errorView.throttleClick {
            // Taps on the error view trigger a refresh only in the error state, not while it is
            // hidden or showing the empty state.
            if (errorView.state == ErrorView.STATE_ERROR) {
                onRefresh()
            }
        }
        // 初始化数据源
        initDataSource()
    }

    /** 初始化数据源 */
    private fun initDataSource() {
        // Paged results come back through this callback. The first page is not added here:
        // `onRequestsFinished` later rebuilds the whole list from `dataSource.list`. Pages loaded
        // with `more` set are appended straight away, with ads woven in.
        dataSourceCallback = DataSourceCallback(
            onSuccess = { data, more ->
                loading = false
                if (more) {
                    videoAdapter.setHasMore(dataSource.hasMore())
                    videoAdapter.addData(insertAdvertises(data))
                    videoAdapter.finishLoadMore()
                } else {
                    // The first page counts as one of the two pending requests.
                    onRequestsFinished()
                }
            },
            onFailed = { _, more ->
                loading = false
                if (more) {
                    videoAdapter.finishLoadMore()
                } else {
                    // A failed first page shows cached data when the list is empty, otherwise it
                    // keeps what is shown. It never counts down `pendingRequests`.
                    refreshLayout.isRefreshing = false

                    if (videoAdapter.isEmpty()) {
                        useCache()
                    } else {
                        errorView.state = ErrorView.STATE_HIDE
                    }
                }
            }
        )
        dataSource = HomeVideoSource(this, dataSourceCallback, cid)
        // 注册相似视频监听
        dataSource.addSimilarVideoCallback { original: Status, similar: Status ->
            val index = videoAdapter.data.indexOf(original)
            if (index >= 0) {
                videoAdapter.addItem(index + 1, similar)
            }
        }
        // The key "home_<cid>" matches the `source` value passed to the fullscreen page in
        // `openFullscreen`.
        VideoSourceManager.registerDataSource("home_${cid}", dataSource)
    }

    private fun openDetail(position: Int, view: View, comment: Boolean) {
        // Out-of-range positions are ignored. `launchingDetail` is set before the activity starts,
        // so `onPause` and the scroll callbacks leave playback alone during the shared-element
        // transition.
        if (position >= 0 && position < videoAdapter.dataSize) {
            launchingDetail = true
            val item = videoAdapter.getItem(position)
            val options = ActivityOptionsCompat.makeSceneTransitionAnimation(
                mActivity, view,
                getString(R.string.video_container_transition)
            )
            val intent = Intent(mActivity, DetailActivity::class.java)
            intent.putExtra("status", item as Serializable)
            intent.putExtra("cid", cid)
            intent.putExtra("loc_comment", comment)
            intent.putExtra("allow_animation", true)
            ActivityCompat.startActivity(mActivity, intent, options.toBundle())
        }
    }

    /**
     * Builds the adapters, the player wiring and the scroll callbacks on first display, then
     * starts the first refresh. `player!!` requires ContinuePlayHelper to have a player at this
     * point.
     */
    override fun lazyLoad() {
        player = ContinuePlayHelper.getPlayer()
        // 初始化适配器
        videoAdapter = object : BaseRecyclerCommonAdapter<Typeable>(recyclerView as RecyclerView) {
            // Rows typed 1 become AdvertiseItem and every other type becomes VideoItem; null data
            // maps to type 0.
            override fun getItemType(data: Typeable?): Any = data?.getItemType() ?: 0

            override fun createItem(type: Any): Item<out Typeable> {
                return if (type == 1) {
                    AdvertiseItem()
                } else {
                    VideoItem(
                        mActivity, playHelper,
                        { p, v -> openDetail(p, v, true) },
                        { p, v -> openDetail(p, v, false) },
                        { pause ->
                            if (pause) {
                                pauseCount++
                            } else {
                                pauseCount--
                            }
                        },
                        getPageId()
                    )
                }
            }
        }
        videoAdapter.setOnLoadMoreListener(this)
        // `playHelper` is assigned after the adapter object, but `createItem` only reads it when
        // rows are created, which happens after this line.
        playHelper = ListPlayHelper(recyclerView, videoAdapter, player!!, mute, cid)
        receiverGroup = ReceiverGroupHelper.createMainGroup(context!!, getPageId(),
            onPreloadNext = { status ->
                dataSource.getSimilarVideo(this, status)
            },
            onFullscreenToggle = {
                val p = playHelper.currentPosition
                if (p >= 0 && p < videoAdapter.dataSize) {
                    openFullscreen()
                }
            },
            advertiseProvider = {
                refreshCompleteAdvertise()
                currentAdvertise
            },
            onAdCountdownFinish = {
                playNextVideo()
            }
        )
        receiverGroup.groupValue.putBoolean("network_resource", true)
        player?.setReceiverGroup(receiverGroup)
        player?.addOnPlayerEventListener(this)
        // 初始化FakeAdapter
        fakeAdapter = object : BaseRecyclerCommonAdapter<Status>(recyclerView as RecyclerView) {
            override fun createItem(type: Any): Item<Status> = FakeVideoItem()
        }
        // Nine null rows (0..8) let FakeVideoItem draw placeholders. Scrolling stays locked until
        // `onRequestsFinished` or `useCache` installs the real adapter.
        val objects: MutableList<Status?> = ArrayList()
        for (i in 0..8) {
            objects.add(null)
        }
        fakeAdapter.data = objects
        // 初始化RecyclerView回调
        recyclerView.adapter = fakeAdapter
        layoutManager.setScrollEnabled(false)
        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)
                // `scrolling` is only true during a user drag, so the programmatic scrolls in
                // `scrollToPosition` don't trigger muting or autoplay.
                if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
                    scrolling = true
                } else if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    scrolling = false
                }
            }

            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                if (launchingDetail || fullscreenOpened || !scrolling) return
                val position = playHelper.currentPosition
                if (position < 0) return
                // 当前播放项可见比例不足 70% 时
                if (playHelper.getVisiblePercent(position) <= 70) {
                    playHelper.setMute(true)
                }
            }
        })

        VideoItemActivateCalculator.attach(recyclerView, object : ItemActiveCallback {
            override fun activate(activeView: View, position: Int) {
                if (launchingDetail || fullscreenOpened || !scrolling) return
                // The calculator reports adapter positions, so header rows are subtracted.
                // `activatedPosition` below adds them back.
                val dataPosition = position - videoAdapter.headerCount
                if (NetworkUtil.isWifi(context)
                    || ("mobile" == NetworkUtil.getNetworkType(context)
                            && PlayModeHelper.currentMode == PlayModeHelper.modeLoop)) {
                    playHelper.play(dataPosition)
                }
                // Prefetch starts when the active item is among the last three. For example, with
                // 10 items, data position 7 or later triggers `loadData(true)`. Lists shorter than
                // 3 never prefetch from here.
                if (dataPosition >= videoAdapter.dataSize - 3
                    && videoAdapter.dataSize >= 3
                    && dataSource.hasMore()
                    && NetworkUtil.isNetworkAvailable(context)
                ) {
                    if (NetworkUtil.isNetworkAvailable(context)) loadData(true)
                    ActionTracker.trackEvent(getPageId(), "102")
                }
            }

            override fun deactivate(currentView: View, position: Int) {
            }

            // Reports -1 when nothing is playing, so the calculator treats no row as active.
            override val activatedPosition: Int
                get() {
                    val pos = playHelper.currentPosition
                    return if (pos >= 0) pos + videoAdapter.headerCount else -1
                }
        })
        // Event-bus registration follows the adapter setup, because the `onEvent` handlers read
        // `videoAdapter` and `playHelper`.
        onRefresh()
        EventBusHelper.registerEvent(this)
    }

    /** 滚动到指定位置（数据位置），使视频居中 */
    private fun scrollToPosition(position: Int) {
        if (position < 0) return
        scrolling = false // 设置为非滑动状态，可避免触发自动播放
        val layoutManager = recyclerView.layoutManager as? LinearLayoutManager
        // Jumps to the row first. After layout, the posted block centers it with a smooth scroll.
        layoutManager?.scrollToPosition(position + videoAdapter.headerCount)
        recyclerView.requestLayout()
        recyclerView.post {
            val viewHolder = recyclerView.layoutManager?.findViewByPosition(position + videoAdapter.headerCount)
            if (viewHolder != null) {
                val top = viewHolder.top
                val height = viewHolder.height
                // Centers the row: for a list 1000 px tall, an item 400 px tall and a top at 100,
                // middle is 300 and the list scrolls by -200. The item's top then lands at 300.
                val middle = (recyclerView.height - height) / 2
                val scrollTo = top - middle
                recyclerView.smoothScrollBy(0, scrollTo)
                val data = videoAdapter.data.get(position)
                if (data is Status) {
                    VideoActionTrackerHelper.markAutoPlayNext(data.lid)
                }
            }
        }
    }

    /** 获取播放器当前数据源在列表中的位置 */
    private fun getPlayingPosition(): Int {
        // Looks up the player's current status by equality in the adapter data, so the result is
        // -1 when nothing is loaded or the status has left the list.
        val currentDataSource = player?.getDataSource()
        if (currentDataSource != null) {
            return videoAdapter.data.indexOf((currentDataSource as VideoDataSource).status)
        }
        return -1
    }

    /** 滚动到播放器正在播放的视频并居中 */
    private fun scrollAndPlayCurrent() {
        // The attach is posted after the centering scroll, so the row view exists. If the player
        // was paused, it stays paused; otherwise a page-caused pause is resumed.
        val currentPos = getPlayingPosition()
        scrollToPosition(currentPos)
        recyclerView.post {
            if (playHelper.attachPlay(currentPos)) {
                val state = player?.state
                if (state == 6) {
                    playHelper.stop(false)
                } else if (player?.state == IPlayer.STATE_PAUSED) {
                    pausePlayback()
                } else {
                    resumePlayback()
                }
            }
        }
    }

    /** 根据 playHelper 当前状态恢复或重新播放 */
    private fun resumeOrPlay() {
        // After returning from detail, a finished video restarts at the current item. A paused one
        // stays paused, and anything else resumes only if this page had paused it.
        if (playHelper.attachPlay()) {
            if (player?.state == IPlayer.STATE_PLAYBACK_COMPLETE) {
                playHelper.playCurrent()
            } else if (player?.state == IPlayer.STATE_PAUSED) {
                pausePlayback()
            } else {
                resumePlayback()
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Only the visible page reclaims the shared player and its receiver group, because another
        // page may have installed its own.
        if (userVisibleHint) {
            // 恢复播放器引用并更新 ReceiverGroup
            player = ContinuePlayHelper.getPlayer()
            player?.setReceiverGroup(receiverGroup)
            if (fullscreenOpened) {
                // 全屏返回：回到列表位置并播放
                scrollAndPlayCurrent()
            } else if (launchingDetail) {
                // 详情返回
                resumeOrPlay()
            } else {
                resumePlayback()
            }
        }
        // The flags are cleared after the branch above has read them, whether or not the page was
        // visible.
        launchingDetail = false
        fullscreenOpened = false
        // Balances the increment in `onPause`. Starting from 1, the first resume brings the count
        // to 0 and allows auto-advance.
        pauseCount--
    }

    private fun resumePlayback() {
        // Resumes only a pause this page caused (`pausedByPage`), so a video the user paused stays
        // paused.
        if (isVisibleOnScreen() && player?.isInPlaybackState() == true && pausedByPage) {
            pausedByPage = false
            player?.resume()
        }
    }

    private fun pausePlayback() {
        if (player?.isInPlaybackState() == true) {
            // An already-paused player is left alone and `pausedByPage` stays false, so
            // `resumePlayback` won't resume it later.
            if (player?.state != IPlayer.STATE_PAUSED) {
                pausedByPage = true
                player?.pause()
            }
        }
    }

    override fun onPause() {
        super.onPause()
        // When detail or fullscreen is opening, playback is handed over instead of paused.
        if (userVisibleHint && !launchingDetail && !fullscreenOpened) {
            pausePlayback()
        }
        // Incremented on every pause, even when playback was kept running, so `playNextVideo`
        // stops auto-advancing while the fragment is paused.
        pauseCount++
    }

    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        // Visibility can change before the view exists or after it is gone, and in those cases the
        // bound views and the helpers must not be touched.
        if (isViewDestroyed) return
        // A visible page takes the shared player's covers back, as onResume does.
        if (isVisibleOnScreen()) player?.setReceiverGroup(receiverGroup)
        if (!isVisibleOnScreen()) {
            pausePlayback()
        } else if (player?.isInPlaybackState() == false) {
            playHelper.playCurrent(pendingPosition)
        } else {
            resumePlayback()
        }
    }

    /** 播放下一个视频 */
    private fun playNextVideo() {
        val currentPos = playHelper.currentPosition
        var nextPosition = currentPos + 1
        // Skips Advertise rows: with the current item at 1, an ad at 2 and a Status at 3, the next
        // position is 3.
        for (i in nextPosition until videoAdapter.dataSize) {
            if (videoAdapter.data[i] is Status) {
                nextPosition = i
                break
            }
        }
        // Advances only while no pause is pending; otherwise, or at the end of the list, playback
        // stops.
        if (nextPosition < videoAdapter.dataSize && pauseCount <= 0) {
            // 滚动并自动播放下一个视频
            scrollToPosition(nextPosition)
            recyclerView.post {
                playHelper.play(nextPosition)
            }
        } else {
            playHelper.stop(false)
        }
    }

    override fun onPlayerEvent(eventCode: Int, bundle: Bundle?) {
        // Player events are ignored while another page holds the player or this page is not the
        // visible one.
        if (launchingDetail || fullscreenOpened || !userVisibleHint) return
        if (eventCode == -99015) {
            // 当前不可见时暂停
            if (!isVisibleOnScreen()) {
                pausePlayback()
            }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // 移除播放监听
        player?.removeOnPlayerEventListener(this)
        EventBusHelper.unregisterEvent(this)
        dataSource.removeCallback(dataSourceCallback)
        // The adapter may not exist if `lazyLoad` never ran. Ads in the list and ads still queued
        // both have their views destroyed.
        if (::videoAdapter.isInitialized) destroyAdvertises(videoAdapter.data)
        clearAdvertises()
    }

    /** 加载数据 */
    private fun loadData(loadMore: Boolean) {
        // Only one request runs at a time. A second call just closes its own spinner or load-more
        // footer.
        if (loading) {
            if (loadMore) {
                videoAdapter.finishLoadMore()
            } else {
                refreshLayout.isRefreshing = false
            }
            return
        }
        if (loadMore) {
            videoAdapter.showLoadMore(true)
        } else {
            refreshLayout.isRefreshing = true
        }
        loading = true
        dataSource.request(loadMore)
    }

    private fun refreshAdvertise() {
        // Success replaces the queued ads and counts down `pendingRequests`. The second callback
        // removes one ad from the list. The third callback also counts down, so a failed ad fetch
        // still lets the list appear, just without ads.
        AdvertiseHelper.fetchStreamAd(mContext, { list ->
            clearAdvertises()
            for (p in list) {
                val ad = Advertise(p)
                advertiseList.add(ad)
            }
            onRequestsFinished()
        }, { v ->
            if (!videoAdapter.isEmpty()) {
                val ad = Advertise(v)
                val index = videoAdapter.data.indexOf(ad)
                videoAdapter.removeItem(ad)
                recyclerView.postDelayed({
                    val curPos = playHelper.currentPosition
                    if (index < curPos) {
                        playHelper.attachPlay(curPos - 1)
                    }
                }, 200)
                v.destroy()
            }
        }, {
            onRequestsFinished()
        })
    }

    private fun refreshCompleteAdvertise() {
        // Keeps only the first returned ad; an empty result leaves the previous `currentAdvertise`
        // in place.
        AdvertiseHelper.fetchCompleteAD(mContext) { list ->
            if (list.isNotEmpty()) {
                currentAdvertise = Advertise(list[0])
            }
        }
    }

    /** 将广告插入视频集合 */
    private fun insertAdvertises(list: List<Typeable>?): List<Typeable> {
        val dataList = ArrayList<Typeable>()
        if (list == null) return dataList
        // Before each item at an index of 2 or more with index % 5 == 2 (2, 7, 12…), an ad is
        // taken from the queue. Eight videos become v0 v1 A v2 … v6 A v7 if two ads are queued.
        // The count restarts at 0 for each loaded page, and insertion stops when the queue is
        // empty.
        for (i in list.indices) {
            if (i >= 2) {
                val index = i % 5
                if (index == 2 && advertiseList.isNotEmpty()) {
                    // 向列表插入广告
                    val removeAt = advertiseList.removeAt(0)
                    dataList.add(removeAt)
                }
            }
            dataList.add(list[i])
        }
        return dataList
    }

    private fun destroyAdvertises(items: List<Typeable?>) {
        for (item in items) {
            if (item is Advertise) item.view.destroy()
        }
    }

    private fun clearAdvertises() {
        for (ad in advertiseList) {
            ad.view.destroy()
        }
        advertiseList.clear()
    }

    private fun onRequestsFinished() {
        // Only the call that brings the counter to 0 swaps in the real adapter and rebuilds the
        // list. The earlier call just decrements it.
        if (pendingRequests.decrementAndGet() == 0) {
            // 请求完成
            refreshLayout.isRefreshing = false
            layoutManager.setScrollEnabled(true)
            recyclerView.adapter = videoAdapter
            // A snapshot of the rows on screen is taken before the data is replaced. The ad views
            // in that snapshot are destroyed only once the new list is in place.
            val shown = videoAdapter.data.toList()
            videoAdapter.data = insertAdvertises(dataSource.list)
            destroyAdvertises(shown)
            videoAdapter.setHasMore(dataSource.hasMore())
            autoPlayCurrent()
            // 设置错误显示
            errorView.state = if (videoAdapter.isEmpty()) 3 else 0
        }
    }

    @Subscribe
    fun onEvent(event: ClickTabEvent) {
        if (event.tabIndex == 0 && isVisibleOnScreen()) {
            onRefresh()
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: PraiseEvent) {
        // Matching uses the status's equality, and the shown object is updated in place; the row
        // is not rebound here.
        val index = videoAdapter.data.indexOf(event.status)
        if (index >= 0) {
            val origin = videoAdapter.data[index] as? Status
            if (origin != null) {
                origin.like = event.praise
                origin.likeCount = event.status.likeCount
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: FavoriteEvent) {
        val index = videoAdapter.data.indexOf(event.status)
        if (index >= 0) {
            val status = videoAdapter.data[index] as? Status
            if (status != null) {
                status.favorite = event.favorite
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: VideoMuteEvent) {
        playHelper.setMute(mute)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: CommentEvent) {
        val index = videoAdapter.data.indexOf(event.status)
        if (index >= 0) {
            val status = videoAdapter.data[index] as? Status
            if (status != null) {
                status.commentCount = event.status.commentCount
                // The comment count is also pushed into the row's view, if that row is currently
                // bound.
                val item = VideoItem.findItem(recyclerView, index)
                item?.setCommentCount(status.commentCount)
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: VideoShareWeiboEvent) {
        // Only the visible page, and not one that is opening detail, handles a share request.
        if (launchingDetail) return
        if (!userVisibleHint) return
        ShareVideoHelper.shareToPlatform(
            mActivity, 1000, event.status,
            event.pageId
        )
    }

    override fun onRefresh() {
        if (NetworkUtil.isNetworkAvailable(context)) {
            // The counter is reset before both counted requests start. The complete-ad fetch is
            // not counted.
            pendingRequests.set(2)
            refreshAdvertise()
            refreshCompleteAdvertise()
            loadData(false)
        } else {
            refreshLayout.isRefreshing = false
            // Offline: cached data is used only when nothing is loaded; otherwise the current list
            // stays and the error view hides.
            if (dataSource.list.isEmpty()) {
                useCache()
            } else {
                errorView.state = ErrorView.STATE_HIDE
            }
        }
        ActionTracker.trackEvent(getPageId(), "101")
    }

    /** 使用缓存 */
    private fun useCache() {
        dataSource.getCache { list ->
            if (list != null) {
                // A null cache keeps the current data. Load-more stays enabled, so scrolling to
                // the end can retry the network.
                videoAdapter.data = list.toMutableList<Typeable>()
                videoAdapter.setHasMore(true)
            }
            // 设置数据
            recyclerView.adapter = videoAdapter
            layoutManager.setScrollEnabled(true)
            autoPlayCurrent()
            // 显示错误
            if (videoAdapter.isEmpty()) {
                errorView.state = ErrorView.STATE_ERROR
                ToastUtil.showResource(R.string.error_network)
            } else {
                errorView.state = ErrorView.STATE_HIDE
            }
        }
    }

    private fun autoPlayCurrent() {
        // Posted so the newly installed adapter has laid out. Position 0 plays only on Wi-Fi, or
        // on mobile data in loop mode.
        recyclerView.post {
            if (isVisibleOnScreen() && dataSource.list.isNotEmpty()) {
                if (NetworkUtil.isWifi(context)
                    || "mobile" == NetworkUtil.getNetworkType(context)
                    && PlayModeHelper.currentMode == PlayModeHelper.modeLoop
                ) {
                    playHelper.play(0)
                }
            }
        }
    }

    override fun onLoadMore() {
        if (NetworkUtil.isNetworkAvailable(context)) {
            loadData(true)
        } else {
            // Offline, the load-more footer is closed after a 1 s delay, followed by a
            // network-error toast.
            recyclerView.postDelayed({
                videoAdapter.finishLoadMore()
                ToastUtil.showResource(R.string.error_network)
            }, 1000)
        }
        ActionTracker.trackEvent(getPageId(), "102")
    }

    override fun getPageId(): String {
        val code: Int
        // A `cid` that does not parse as an integer falls back to code 1; for example, "abc" gives
        // 1 and "12" gives 12.
        val id = cid.toIntOrNull()
        if (id == null) {
            code = "1".toInt()
        } else {
            code = cid.toInt()
        }
        return App.Main.formatCode(code)
    }

    companion object
}
