/*
 * Shows one user's profile page: a header with the user's info above a vertical list of that
 * user's videos, with pull-to-refresh, paged loading and in-list autoplay. A UserVideoSource
 * fetches pages and reports back through one DataSourceCallback, which fills the adapter, updates
 * the header and starts autoplay. A single VideoPlayer is shared by every row through
 * ListPlayHelper. The flags detailOpening and fullscreenOpening are set before leaving for another
 * screen and cleared in onResume; while set, scroll and player callbacks ignore events. A
 * pauseCount counter decides whether a finished video moves on to the next row. EventBus keeps
 * like, favorite, comment and mute state in sync with other screens.
 */
package com.weibo.xvideo.user.module.user

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.support.v4.app.ActivityOptionsCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.SimpleItemAnimator
import com.alibaba.android.arouter.facade.annotation.Route
import com.alibaba.android.arouter.launcher.ARouter
import com.gyf.barlibrary.ImmersionBar
import com.kk.taurus.playerbase.event.OnPlayerEventListener
import com.kk.taurus.playerbase.player.IPlayer
import com.kk.taurus.playerbase.receiver.ReceiverGroup
import com.weibo.cd.base.BaseActivity
import com.weibo.cd.base.adapter.BaseRecyclerCommonAdapter
import com.weibo.cd.base.adapter.Item
import com.weibo.cd.base.adapter.OnLoadMoreListener
import com.weibo.cd.base.util.EventBusHelper
import com.weibo.cd.base.util.Logger
import com.weibo.cd.base.util.NetworkUtil
import com.weibo.cd.base.util.OrientationSensor
import com.weibo.cd.base.util.ScreenUtil
import com.weibo.cd.base.view.ErrorView
import com.weibo.cd.base.view.SwipeRefreshLayout
import com.weibo.cd.base.view.recycler.RecyclerViewEx
import com.weibo.cd.base.view.toast.ToastUtil
import com.weibo.xvideo.common.calculator.ItemActiveCallback
import com.weibo.xvideo.common.player.VideoPlayer
import com.weibo.xvideo.common.tracker.ActionTracker
import com.weibo.xvideo.data.constant.mute
import com.weibo.xvideo.data.entity.Status
import com.weibo.xvideo.data.entity.User
import com.weibo.xvideo.data.event.CommentEvent
import com.weibo.xvideo.data.event.FavoriteEvent
import com.weibo.xvideo.data.event.PraiseEvent
import com.weibo.xvideo.data.event.VideoMuteEvent
import com.weibo.xvideo.data.source.DataSourceCallback
import com.weibo.xvideo.extend.bindView
import com.weibo.xvideo.extend.throttleClick
import com.weibo.xvideo.module.item.VideoItem
import com.weibo.xvideo.module.item.VideoItemActivateCalculator
import com.weibo.xvideo.module.manager.VideoSourceManager
import com.weibo.xvideo.module.video.ContinuePlayHelper
import com.weibo.xvideo.module.video.ListPlayHelper
import com.weibo.xvideo.module.video.PlayModeHelper
import com.weibo.xvideo.module.video.VideoDataSource
import com.weibo.xvideo.module.video.receiver.ReceiverGroupHelper
import com.weibo.xvideo.module.video.receiver.VideoActionTrackerHelper
import com.weibo.xvideo.user.R
import com.weibo.xvideo.user.datasource.UserVideoSource
import com.weibo.xvideo.user.view.UserInfoView
import com.weibo.xvideo.util.getFormattedString
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * Acts as its own listener for player events, load-more and pull-to-refresh, so all of these
 * callbacks come back into this one activity.
 */
@Route(path = "/user/guest")
class UserActivity : BaseActivity(), OnPlayerEventListener, OnLoadMoreListener, SwipeRefreshLayout.OnRefreshListener {

    /**
     * Resolved on first access through the lazy binder, so it must not be read before
     * setContentView in onCreate.
     */
    private val refreshLayoutView: SwipeRefreshLayout
        get() = refreshLayoutBinder.value
    private val refreshLayoutBinder: Lazy<SwipeRefreshLayout> = bindView(R.id.refresh_layout)
    private val recyclerViewView: RecyclerViewEx
        get() = recyclerViewBinder.value
    private val recyclerViewBinder: Lazy<RecyclerViewEx> = bindView(R.id.recycler_view)
    /**
     * One player instance for the whole list; ListPlayHelper moves it between rows instead of
     * creating one per row.
     */
    private val videoPlayer = VideoPlayer()
    private lateinit var receiverGroup: ReceiverGroup
    private lateinit var errorView: ErrorView
    private lateinit var videoAdapter: BaseRecyclerCommonAdapter<Status>
    private lateinit var userInfoView: UserInfoView
    private lateinit var playHelper: ListPlayHelper
    private lateinit var dataSource: UserVideoSource
    private lateinit var dataSourceCallback: DataSourceCallback<Status>
    /**
     * Created in initData, then started in onResume and stopped in onPause so landscape detection
     * only runs while the page is in front.
     */
    private var orientationSensor: OrientationSensor? = null
    /**
     * True only after pausePlayback paused the player; resumePlayback checks it so it only resumes
     * what this screen paused.
     */
    private var pausedByUser = false
    /**
     * Set while the detail screen opens; until onResume clears it, onPause keeps playback running
     * and scroll and player callbacks do nothing.
     */
    private var detailOpening = false
    /**
     * Same role as detailOpening, but for the fullscreen screen; it also stops startFullscreen
     * from opening a second copy.
     */
    private var fullscreenOpening = false
    private var uid: Long = 0L
    private var user: User? = null
    /**
     * True from a finger drag until the list goes idle; scroll-driven muting and row activation
     * only react to user drags.
     */
    private var dragging = false
    /**
     * Starts at 1 and drops to 0 on the first onResume; onPause and each row that asks to pause
     * raise it again. Auto-advance to the next video happens only while it is 0 or below.
     */
    private var pauseCount = 1
    /**
     * Guards against a second page request while one is still running; the data callbacks clear
     * it.
     */
    private var loadingMore = false
    private var immersionBar: ImmersionBar? = null

    override fun createTitleBar(): TitleBar {
        return TitleBarBuilder().setOverlay(true).setWithStatusBar(true).build(this)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.page_refresh_recycle)
        immersionBar = ImmersionBar.with(this)
        immersionBar?.transparentStatusBar()?.init()
        // Must run before registerEvent: the event handlers read videoAdapter and playHelper,
        // which initData creates.
        initData()
        EventBusHelper.registerEvent(this)
    }

    private fun initData() {
        // Falls back to 0 when the intent has no extras; the user object may also be null until
        // the first response supplies it.
        uid = intent?.extras?.getLong("uid") ?: 0
        user = intent?.extras?.getSerializable("user") as User?
        userInfoView = UserInfoView(this)
        userInfoView.update(user, true)
        title = user?.nickname
        // The title starts hidden and fades in with scrolling, driven by the scroll listener in
        // initRecycler.
        titleBar?.titleView?.alpha = 0f
        refreshLayoutView.setOnRefreshListener(this)
        refreshLayoutView.setProgressViewOffset(28)
        initErrorView()
        // Order matters: the adapter needs userInfoView as its header, initVideoPlay needs the
        // adapter and the list, and onRefresh needs the data source.
        initAdapter()
        initRecycler()
        initVideoPlay()
        initDataSource()
        onRefresh()
        orientationSensor = OrientationSensor(this, object : OrientationSensor.OnOrientationListener {
            override fun onLandscape(orientation: Int) {
                if (videoPlayer.isInPlaybackState()) {
                    // Passes true only when the sensor reports orientation 8, and opens fullscreen
                    // only if a video is already playing.
                    startFullscreen(orientation == 8)
                }
            }
        })
    }

    private fun initDataSource() {
        // The first lambda handles success and the second failure. When the boolean is true the
        // result is an extra page; otherwise it is a full reload.
        dataSourceCallback = DataSourceCallback({ list, headRefresh ->
            videoAdapter.setHasMore(dataSource.hasMore())
            // Extra page: new items are appended and the load-more footer is closed.
            if (headRefresh) {
                loadingMore = false
                videoAdapter.finishLoadMore()
                videoAdapter.addData(list)
            } else {
                // Full reload: replaces the list, takes the user from the response and updates the
                // header and title, then starts autoplay and updates the error footer.
                refreshLayoutView.isRefreshing = false
                user = dataSource.user
                userInfoView.update(user, true)
                title = user?.nickname
                videoAdapter.setData(list)
                postAutoPlay()
                setErrorState(ErrorView.STATE_EMPTY)
            }
        }, { _, headRefresh ->
            if (headRefresh) {
                loadingMore = false
                videoAdapter.finishLoadMore()
            } else {
                refreshLayoutView.isRefreshing = false
                // A failed reload shows error state 1 only if the list is empty; clicking the
                // error view in that state retries.
                setErrorState(ErrorView.STATE_ERROR)
            }
        })
        dataSource = UserVideoSource(this, dataSourceCallback, uid)
        // The same key is passed as "source" to the fullscreen screen, so that screen can reach
        // this data source.
        VideoSourceManager.registerDataSource("user_$uid", dataSource)
    }

    private fun postAutoPlay() {
        // Posted so the list has laid out the new rows before playback attaches to row 0; it is
        // skipped if the page is no longer resumed.
        recyclerViewView.post {
            if (isResumed && !videoAdapter.isEmpty()) {
                if (NetworkUtil.isWifi(this@UserActivity)) {
                    playHelper.setMute(true)
                    playHelper.play(0)
                } else if (NetworkUtil.getNetworkType(this@UserActivity) == "mobile" && PlayModeHelper.currentMode == PlayModeHelper.modeLoop) {
                    playHelper.setMute(true)
                    playHelper.play(0)
                }
            }
        }
    }

    private fun startFullscreen(reverse: Boolean) {
        // Stops a repeated call, for example from the sensor and the player control together, from
        // opening fullscreen twice.
        if (fullscreenOpening) return
        val source = videoPlayer.getDataSource()
        // Fullscreen needs the Status carried by the playing source; if the source is not a
        // VideoDataSource, nothing happens.
        val status = source?.let { it as? VideoDataSource }?.status
        if (status != null) {
            fullscreenOpening = true
            ARouter.getInstance().build("/video/fullscreen")
                    .withSerializable("status", status)
                    .withString("cid", "1")
                    .withBoolean("reverse", reverse)
                    .withString("source", "user_$uid")
                    .navigation(this)
        }
    }

    private fun initErrorView() {
        errorView = ErrorView(this)
        errorView.throttleClick {
            // Only state 1 retries; clicks in other states are ignored.
            if (errorView.getState() == ErrorView.STATE_ERROR) {
                errorView.setState(ErrorView.STATE_HIDE)
                onRefresh()
            }
        }
        // Sized to the screen height minus the header height, so the error footer fills the space
        // below the user info.
        val height = ScreenUtil.getScreenHeight() - resources.getDimensionPixelSize(R.dimen.user_info_height)
        errorView.layoutParams = RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, height)
    }

    private fun initAdapter() {
        videoAdapter = object : BaseRecyclerCommonAdapter<Status>(recyclerViewView) {
            override fun createItem(type: Any): Item<Status> {
                // The last lambda lets a row raise or lower pauseCount, which blocks or allows
                // auto-advance after a video ends.
                return UserVideoItem(
                        this@UserActivity,
                        playHelper,
                        { pos, view -> openDetail(pos, view, true) },
                        { pos, view -> openDetail(pos, view, false) },
                        { pause -> if (pause) pauseCount++ else pauseCount-- },
                        pageName
                )
            }
        }
        videoAdapter.setOnLoadMoreListener(this)
        videoAdapter.addHeaderView(userInfoView)
    }

    private fun openDetail(position: Int, view: View, locComment: Boolean) {
        // Ignores positions outside the data, which can arrive from rows that are being recycled.
        if (position < 0 || position >= videoAdapter.getDataSize()) return
        detailOpening = true
        val status = videoAdapter.getItem(position)
        val options = ActivityOptionsCompat.makeSceneTransitionAnimation(this, view, getString(R.string.video_container_transition))
        ARouter.getInstance().build("/video/detail")
                .withSerializable("status", status)
                .withString("cid", "1")
                .withBoolean("loc_comment", locComment)
                .withBoolean("allow_animation", true)
                .withOptionsCompat(options)
                .navigation(this)
    }

    private fun initRecycler() {
        // The scroll distance over which the title bar fades in: header height minus toolbar
        // height.
        val max = resources.getDimensionPixelSize(R.dimen.user_info_height) -
                resources.getDimensionPixelSize(R.dimen.toolbar_with_status_height)
        with(recyclerViewView) {
            layoutManager = LinearLayoutManager(this@UserActivity)
            adapter = videoAdapter
            addOnScrollListener(object : RecyclerView.OnScrollListener() {
                override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                    super.onScrolled(recyclerView, dx, dy)
                    val offset = recyclerViewView.scrollOffset
                    if (offset <= 0) {
                        titleBar?.backgroundView?.alpha = 0f
                        titleBar?.titleView?.alpha = 0f
                    } else {
                        // For example, with max 400 an offset of 100 gives alpha 0.25, and any
                        // offset of 400 or more stays at 1.
                        val fraction = offset.coerceAtMost(max) / max.toFloat()
                        titleBar?.backgroundView?.alpha = fraction
                        titleBar?.titleView?.alpha = fraction
                    }
                    // When no page is loading, paging starts once the last visible position
                    // exactly equals item count minus header count minus 4, a few rows before the
                    // end.
                    if (loadingMore) return
                    val manager = recyclerView.layoutManager
                    if (manager is LinearLayoutManager) {
                        val lastPosition = manager.findLastVisibleItemPosition()
                        if (videoAdapter.hasMore() && lastPosition != 0
                                && lastPosition == videoAdapter.itemCount - videoAdapter.getHeaderCount() - 4) {
                            onLoadMore()
                        }
                    }
                }
            })
            (itemAnimator as SimpleItemAnimator).supportsChangeAnimations = false
            addOnScrollListener(object : RecyclerView.OnScrollListener() {
                override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                    super.onScrollStateChanged(recyclerView, newState)
                    if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
                        dragging = true
                    } else if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                        dragging = false
                    }
                }

                override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                    // While another screen is opening, the player must keep its state, so
                    // scrolling does not touch it.
                    if (detailOpening || fullscreenOpening) return
                    if (!dragging) return
                    val pos = playHelper.currentPosition
                    if (pos < 0) return
                    val seen = playHelper.getVisiblePercent(pos)
                    // Mutes the playing row once 70% or less of it is visible during a drag, but
                    // does not stop it.
                    if (seen <= 70) {
                        playHelper.setMute(true)
                    }
                }
            })
            VideoItemActivateCalculator.attach(this@UserActivity.recyclerViewView, object : ItemActiveCallback {

                override fun activate(activeView: View, position: Int) {
                    if (detailOpening || fullscreenOpening) return
                    if (!dragging) return
                    // The calculator works in adapter positions, which include the header, so the
                    // header count is subtracted to get a data index.
                    val pos = position - videoAdapter.getHeaderCount()
                    videoAdapter.getItem(pos) ?: return
                    if (NetworkUtil.isWifi(this@UserActivity)) {
                        playHelper.play(pos)
                    } else if (NetworkUtil.getNetworkType(this@UserActivity) == "mobile" && PlayModeHelper.currentMode == PlayModeHelper.modeLoop) {
                        playHelper.play(pos)
                    }
                    // Also pages from here: with 10 items, activating index 7, 8 or 9 calls
                    // onLoadMore. Lists shorter than 3 never trigger this.
                    if (pos >= videoAdapter.getDataSize() - 3
                            && videoAdapter.getDataSize() >= 3 && dataSource.hasMore()) {
                        onLoadMore()
                    }
                }

                override fun deactivate(currentView: View, position: Int) {
                }

                override val activatedPosition: Int get() {
                    val pos = playHelper.currentPosition
                    // The reverse of the mapping in activate: the data index plus the header
                    // count, or -1 when nothing is playing.
                    return if (pos >= 0) pos + videoAdapter.getHeaderCount() else -1
                }
            })

        }
    }

    private fun initVideoPlay() {
        // The global mute setting is passed in as the starting mute state of the list player.
        playHelper = ListPlayHelper(recyclerViewView, videoAdapter, videoPlayer, mute, "1")
        receiverGroup = ReceiverGroupHelper.createSimpleGroup(
                this, pageName, {
            // Runs when the player's fullscreen control is used; it opens fullscreen only if the
            // current position is a valid row.
            val pos = playHelper.currentPosition
            if (pos >= 0 && pos < videoAdapter.getDataSize()) {
                startFullscreen(false)
            }
        })
        receiverGroup.getGroupValue().putBoolean("network_resource", true)
        videoPlayer.setReceiverGroup(receiverGroup)
        videoPlayer.addOnPlayerEventListener(this)
    }

    private fun resumePlayback() {
        // Resumes only what this screen paused, and only while the page is in front.
        if (isResumed && videoPlayer.isInPlaybackState() && pausedByUser) {
            pausedByUser = false
            videoPlayer.resume()
        }
    }

    private fun pausePlayback() {
        // state 4: paused
        if (videoPlayer.isInPlaybackState() && videoPlayer.state != IPlayer.STATE_PAUSED) {
            // Set before pausing, so that resumePlayback later knows this pause came from here.
            pausedByUser = true
            videoPlayer.pause()
        }
    }

    private fun scrollToItem(position: Int) {
        if (position < 0) return
        // Clears the drag flag so the programmatic scroll does not mute the row or switch rows in
        // the listeners.
        dragging = false
        (recyclerViewView.layoutManager as? LinearLayoutManager)?.scrollToPosition(videoAdapter.getHeaderCount() + position)
        recyclerViewView.requestLayout()
        recyclerViewView.post {
            val view = recyclerViewView.layoutManager?.findViewByPosition(position + videoAdapter.getHeaderCount())
            if (view != null) {
                val t = view.top
                val h = view.height
                // Scrolls the row to the vertical center: with a list 1600 high, a row 600 high
                // and top 800, center is 500 and the list scrolls by 300.
                val center = (recyclerViewView.height - h) / 2
                val dis = t - center
                recyclerViewView.smoothScrollBy(0, dis)
                val status = videoAdapter.getData()[position]
                VideoActionTrackerHelper.markAutoPlayNext(status.lid)
            }
        }
    }

    private fun findCurrentIndex(): Int {
        val dataSource = videoPlayer.getDataSource()
        return if (dataSource != null) {
            // Index of the playing status in its source's list, or -1 when there is no source or
            // the status is not in the list.
            val videoDataSource = dataSource as VideoDataSource
            videoDataSource.list.indexOf(videoDataSource.status)
        } else -1
    }

    private fun resumeAfterFullscreen() {
        val position = findCurrentIndex()
        scrollToItem(position)
        recyclerViewView.post {
            // Posted after scrollToItem so the target row exists before the player is attached
            // back to it.
            if (playHelper.attachPlay(position)) {
                // state 6: playback complete, state 4: paused
                if (videoPlayer.state == IPlayer.STATE_PLAYBACK_COMPLETE) {
                    playHelper.stop(false)
                } else if (videoPlayer.state == IPlayer.STATE_PAUSED) {
                    pausePlayback()
                } else {
                    resumePlayback()
                }
            }
        }
    }

    private fun resumeListPlayback() {
        // Reattaches the player to the row it played before the detail screen opened.
        if (playHelper.attachPlay()) {
            // state 6: playback complete, state 4: paused
            if (videoPlayer.state == IPlayer.STATE_PLAYBACK_COMPLETE) {
                playHelper.playCurrent()
            } else if (videoPlayer.state == IPlayer.STATE_PAUSED) {
                pausePlayback()
            } else {
                resumePlayback()
            }
        }
    }

    override fun onResume() {
        super.onResume()
        orientationSensor?.enable()
        ContinuePlayHelper.setPlayer(videoPlayer)
        videoPlayer.setReceiverGroup(receiverGroup)
        // Each flag selects how playback comes back: after fullscreen the list follows the video
        // played there, and after detail the player is reattached.
        if (fullscreenOpening) {
            resumeAfterFullscreen()
        } else if (detailOpening) {
            resumeListPlayback()
        } else {
            resumePlayback()
        }
        detailOpening = false
        fullscreenOpening = false
        // Pairs with the increment in onPause, so the counter is 0 while the page is in front and
        // no row has paused it.
        pauseCount--
    }

    override fun onPause() {
        super.onPause()
        orientationSensor?.disable()
        // When another screen is opening, the player keeps running so that screen can take over
        // the same playback.
        if (!detailOpening && !fullscreenOpening) {
            pausePlayback()
        }
        pauseCount++
    }

    private fun setErrorState(state: Int) {
        // The error footer exists only while the list is empty; once data arrives it is removed.
        if (videoAdapter.isEmpty()) {
            if (!videoAdapter.containsFooterView(errorView)) {
                videoAdapter.addFooterView(errorView)
            }
            errorView.setState(state)
        } else {
            if (videoAdapter.containsFooterView(errorView)) {
                videoAdapter.removeFooterView(errorView)
            }
        }
    }

    override fun onPlayerEvent(eventCode: Int, bundle: Bundle?) {
        // While another screen is opening, completions and render starts are left to that screen.
        if (detailOpening || fullscreenOpening) return
        when (eventCode) {
            // playback completed
            -99016 -> {
                val pos = playHelper.currentPosition
                // Moves on to the next row only if one exists and nothing is holding the page
                // paused; otherwise playback stops on the last video.
                if (pos < videoAdapter.getDataSize() - 1 && pauseCount <= 0) {
                    scrollToItem(pos + 1)
                    recyclerViewView.post {
                        playHelper.play(pos + 1)
                    }
                } else {
                    playHelper.stop(false)
                }
            }
            // rendering started
            -99015 -> {
                // Playback can start rendering after the page has gone to the background; it is
                // paused right away in that case.
                if (!isResumed) {
                    pausePlayback()
                }
            }
            else -> {
            }
        }
    }

    override fun onRefresh() {
        // Shows the spinner itself so that a refresh started from code, such as the first load or
        // a retry, looks the same as a pull.
        this.refreshLayoutView.isRefreshing = true
        dataSource.request(false)
        ActionTracker.trackEvent(this.pageName, "101")
    }

    override fun onLoadMore() {
        if (NetworkUtil.isNetworkAvailable(this)) {
            // The flag is checked only when online; offline calls always schedule the delayed
            // error below.
            if (loadingMore) return
            loadingMore = true
            dataSource.request(true)
        } else {
            // Offline: after 1000 ms the load-more footer closes and a network error toast
            // appears, so the footer does not stay stuck.
            Handler(Looper.getMainLooper()).postDelayed({
                videoAdapter.finishLoadMore()
                ToastUtil.showResource(R.string.error_network)
            }, 1000)
        }
        ActionTracker.trackEvent(this.pageName, "102")
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: PraiseEvent) {
        // Finds the row by Status equality, then copies the new like state onto the item held in
        // the list.
        val pos = videoAdapter.getData().indexOf(event.status)
        if (pos >= 0) {
            videoAdapter.getData()[pos].like = event.praise
            videoAdapter.getData()[pos].likeCount = event.status.likeCount
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: FavoriteEvent) {
        val pos = videoAdapter.getData().indexOf(event.status)
        if (pos >= 0) {
            videoAdapter.getData()[pos].favorite = event.favorite
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: CommentEvent) {
        val pos = videoAdapter.getData().indexOf(event.status)
        if (pos >= 0) {
            videoAdapter.getData()[pos].commentCount = event.status.commentCount
            // Also updates the comment count on the visible row view directly, if that row is on
            // screen.
            VideoItem.findItem(recyclerViewView, pos)?.setCommentCount(videoAdapter.getData()[pos].commentCount)
        }
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        // Pressing volume up while muted clears the global mute and broadcasts it, so every screen
        // listening unmutes.
        if (keyCode == KeyEvent.KEYCODE_VOLUME_UP && isResumed && !videoPlayer.isSoundOn()) {
            mute = false
            EventBusHelper.postEvent(VideoMuteEvent())
        }
        return super.onKeyDown(keyCode, event)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: VideoMuteEvent) {
        // Applies the global mute value, which may have been changed by this screen or by another
        // one.
        playHelper.setMute(mute)
    }

    override fun onDestroy() {
        super.onDestroy()
        try {
            immersionBar?.destroy()
        } catch (t: Throwable) {
            Logger.warn(t)
        }
        // The player is released here, and the EventBus registration made in onCreate and the
        // data source registered for fullscreen are removed.
        videoPlayer.release()
        videoPlayer.removeOnPlayerEventListener(this)
        EventBusHelper.unregisterEvent(this)
        VideoSourceManager.unregisterDataSource("user_$uid", dataSource)
    }

    override fun getPageName(): String {
        return "1024"
    }

    class UserVideoItem(
            activity: BaseActivity,
            playHelper: ListPlayHelper,
            onClickComment: ((Int, View) -> Unit)?,
            onClickToolbar: ((Int, View) -> Unit)?,
            playFactorListener: ((Boolean) -> Unit)?,
            pageId: String
    ) : VideoItem(activity, playHelper, onClickComment, onClickToolbar, playFactorListener, pageId) {

        /**
         * Formats the creation time as a Chinese-style date for the row label.
         */
        private val dateFormat = SimpleDateFormat("yyyy年MM月dd日", Locale.CHINA)

        override fun getLayoutResId(): Int {
            return R.layout.user_item_video
        }

        override fun bindUserInfo(status: Status) {
            userHead.visibility = View.GONE
            userIdentity.visibility = View.GONE
            // In this list the name slot shows the publish date, since every row belongs to the
            // same user; the avatar and identity views are hidden.
            userName.text = getFormattedString(R.string.publish_date, dateFormat.format(Date(status.createTime)))
            userName.paint.isFakeBoldText = false
            // the name slot shows the publish date here, so clicks on it do nothing
            userName.throttleClick {
            }
        }
    }
}
