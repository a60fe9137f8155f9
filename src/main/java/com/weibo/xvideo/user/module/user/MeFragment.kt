/*
 * Builds the signed-in user's "me" page, with a profile header, a horizontal strip of recent watch
 * history, the cache size and entries for favorites, about, feedback, update checks and logout.
 * initView wires every click handler, fills the history strip and the cache label, and then
 * subscribes to EventBus. LoginEvent and StatusHistory events then refresh the header, the logout
 * row and the strip until onDestroyView unsubscribes. Disk and database work runs in doAsync, and
 * the result is applied to views inside uiThread. historyAdapter is shared state that
 * initHistoryView must create before updateHistory or onHistoryEvent use it.
 */
package com.weibo.xvideo.user.module.user

import android.content.DialogInterface
import android.content.Intent
import android.graphics.Rect
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.alibaba.android.arouter.facade.annotation.Route
import com.alibaba.android.arouter.launcher.ARouter
import com.weibo.cd.base.BaseApplication
import com.weibo.cd.base.action.DelayAction
import com.weibo.cd.base.adapter.BaseRecyclerCommonAdapter
import com.weibo.cd.base.adapter.Item
import com.weibo.cd.base.network.request.RxUtil
import com.weibo.cd.base.util.DateUtil
import com.weibo.cd.base.util.EventBusHelper
import com.weibo.cd.base.util.NetworkUtil
import com.weibo.cd.base.view.dialog.SimpleAlertDialog
import com.weibo.cd.base.view.recycler.RecyclerViewEx
import com.weibo.cd.base.view.toast.ToastUtil
import com.weibo.xvideo.base.BaseTrackerFragment
import com.weibo.xvideo.common.DataCleanManager
import com.weibo.xvideo.common.db.HistoryManager
import com.weibo.xvideo.common.net.ResultSubscriber
import com.weibo.xvideo.common.tracker.ActionTracker
import com.weibo.xvideo.common.update.AppUpdateManager
import com.weibo.xvideo.data.entity.StatusHistory
import com.weibo.xvideo.extend.bindView
import com.weibo.xvideo.extend.doAsync
import com.weibo.xvideo.extend.throttleClick
import com.weibo.xvideo.extend.uiThread
import com.weibo.xvideo.module.login.LoginEvent
import com.weibo.xvideo.module.login.LoginFactor
import com.weibo.xvideo.module.login.LoginManager
import com.weibo.xvideo.module.manager.ApiService
import com.weibo.xvideo.module.util.VideoUtil
import com.weibo.xvideo.module.video.receiver.VideoCoinReceiver
import com.weibo.xvideo.user.R
import com.weibo.xvideo.user.module.favorite.FavoriteActivity
import com.weibo.xvideo.user.module.history.HistoryActivity
import com.weibo.xvideo.user.module.other.AboutActivity
import com.weibo.xvideo.user.module.other.FeedBackActivity
import com.weibo.xvideo.user.view.UserInfoView
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * Registered with ARouter under this path; the suppression covers onHistoryEvent, whose event
 * argument is never read.
 */
@Route(path = "/user/main")
@Suppress("UNUSED_PARAMETER")
class MeFragment : BaseTrackerFragment() {

    /**
     * Each view field is looked up by id through the bindView delegate; initView is the first
     * method here that reads them.
     */
    private val userInfoView by bindView<UserInfoView>(R.id.layout_user)
    private val historyView by bindView<TextView>(R.id.history)
    private val favoriteView by bindView<TextView>(R.id.favorite_view)
    private val historyList by bindView<RecyclerViewEx>(R.id.history_list)
    private val cacheView by bindView<TextView>(R.id.cache_view)
    private val cacheSizeView by bindView<TextView>(R.id.cache_size)
    private val aboutView by bindView<TextView>(R.id.about_view)
    private val feedbackView by bindView<TextView>(R.id.feedback_view)
    private val checkUpdate by bindView<TextView>(R.id.check_update)
    private val logoutView by bindView<TextView>(R.id.logout)

    /**
     * Assigned only in initHistoryView; updateHistory, and so onHistoryEvent, would fail on an
     * uninitialized lateinit if they ran before it.
     */
    private lateinit var historyAdapter: BaseRecyclerCommonAdapter<StatusHistory>

    override fun getPageId(): String = "1025"

    override fun createView(inflater: LayoutInflater, container: ViewGroup,
                            savedInstanceState: Bundle?): View =
            inflater.inflate(R.layout.fragment_me, container, false)

    override fun initView(view: View) {
        userInfoView.update(LoginManager.getUser())
        // A signed-in user opens their own guest page with uid and user object. Otherwise the
        // login flow runs, and its action refreshes the header and shows the logout row.
        userInfoView.setLayoutClick(View.OnClickListener {
            if (LoginManager.isLoggedIn()) {
                ARouter.getInstance().build("/user/guest")
                        .withLong("uid", LoginManager.getUid())
                        .withSerializable("user", LoginManager.getUser())
                        .navigation(context)
            } else {
                DelayAction.getInstance()
                        .reset()
                        .addFactor(LoginFactor(mActivity))
                        .setAction {
                            userInfoView.update(LoginManager.getUser())
                            logoutView.visibility = View.VISIBLE
                        }
                        .start()
            }
        })

        // initHistoryView must come before updateHistory, because updateHistory writes into the
        // adapter it creates.
        initFavorite()
        initHistoryView()
        updateHistory()
        // Passing false only measures the cache and fills the size label without deleting
        // anything.
        clearOrCalculateCacheSize(false)

        cacheView.throttleClick {
            // The dialog cannot be cancelled, so only its buttons close it; only the OK button
            // clears the cache.
            SimpleAlertDialog.createBuilder(mContext)
                    .setCancelable(false)
                    .setMessage(R.string.confirm_clear_cache, Gravity.CENTER)
                    .setLeftButton(R.string.cancel)
                    .setRightButton(R.string.ok, DialogInterface.OnClickListener { dialog, _ ->
                        clearOrCalculateCacheSize(true)
                        dialog.dismiss()
                    })
                    .create()
                    .show()
        }
        aboutView.throttleClick(onClick = {
            mActivity.startActivity(Intent(mActivity, AboutActivity::class.java))
        })
        feedbackView.throttleClick(onClick = {
            mActivity.startActivity(Intent(mActivity, FeedBackActivity::class.java))
        })
        checkUpdate.throttleClick(onClick = {
            AppUpdateManager.instance.checkForUpdate(false)
        })
        logoutView.throttleClick {
            SimpleAlertDialog.createBuilder(mContext)
                    .setCancelable(false)
                    .setMessage(R.string.logout_message, Gravity.CENTER)
                    .setLeftButton(R.string.cancel)
                    .setRightButton(R.string.ok, DialogInterface.OnClickListener { dialog, _ ->
                        logout()
                        dialog.dismiss()
                    })
                    .create()
                    .show()
        }

        // INVISIBLE hides the logout row but keeps its space in the layout.
        if (!LoginManager.isLoggedIn()) {
            logoutView.visibility = View.INVISIBLE
        }
        // Subscribing last means login and history events arrive only after the header and adapter
        // are ready.
        EventBusHelper.registerEvent(this)
    }

    private fun initFavorite() {
        favoriteView.throttleClick {
            // Favorites sit behind the login flow, and even after login the page opens only when
            // the network is reachable; otherwise a toast is shown.
            DelayAction.getInstance()
                    .reset()
                    .addFactor(LoginFactor(mActivity))
                    .setAction {
                        if (NetworkUtil.isNetworkAvailable(BaseApplication.instance).not()) {
                            ToastUtil.showResource(com.weibo.xvideo.base.R.string.error_network)
                        } else {
                            // 跳转收藏页面
                            mActivity.startActivity(Intent(mActivity, FavoriteActivity::class.java))
                        }
                    }
                    .start()
        }
    }

    private fun initHistoryView() {
        historyView.throttleClick {
            mActivity.startActivity(Intent(mActivity, HistoryActivity::class.java))
        }
        // The history strip scrolls sideways.
        historyList.layoutManager = LinearLayoutManager(mActivity).apply {
            orientation = RecyclerView.HORIZONTAL
        }
        val padding = resources.getDimensionPixelSize(R.dimen.history_item_padding)
        historyList.addItemDecoration(object : RecyclerView.ItemDecoration() {
            override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
                val position = parent.getChildAdapterPosition(view)
                // the first item is padded on both sides, the following ones only on the right
                val left = if (position == 0) padding else 0
                // A view with no adapter position (NO_POSITION, -1), such as one being removed,
                // gets no padding.
                val right = if (position >= 0) padding else 0
                outRect.set(left, 0, right, 0)
            }
        })
        // createItem ignores the type, so every row is a HistoryItem.
        historyAdapter = object : BaseRecyclerCommonAdapter<StatusHistory>(historyList, false) {
            override fun createItem(type: Any?): Item<StatusHistory> = HistoryItem()
        }
        historyList.adapter = historyAdapter
    }

    private fun updateHistory() {
        doAsync {
            // Loads one more entry than the strip shows, so a seventh result signals that more
            // history exists.
            val histories = HistoryManager.loadPage(0, 7)
            uiThread {
                if (histories.isEmpty()) {
                    historyList.visibility = View.GONE
                } else {
                    historyList.visibility = View.VISIBLE
                    // For example, seven records show the first six plus a "see all" footer, while
                    // three records show all three and remove any footer left from an earlier
                    // refresh.
                    if (histories.size == 7) {
                        // show six entries and a footer leading to the full history
                        historyAdapter.setData(histories.subList(0, 6))
                        val footer = View.inflate(mActivity, R.layout.item_history_me_all, null)
                        footer.throttleClick {
                            startActivity(Intent(mActivity, HistoryActivity::class.java))
                        }
                        // A new footer view is inflated on each refresh, but it is added only when
                        // none exists, so refreshes never stack footers.
                        if (historyAdapter.footerItemCount == 0) {
                            historyAdapter.addFooterView(footer)
                        }
                    } else {
                        // The list is replaced on each refresh, so repeated refreshes do not
                        // repeat rows.
                        historyAdapter.setData(histories)
                        if (historyAdapter.footerItemCount > 0) {
                            historyAdapter.removeAllFooter()
                        }
                    }
                }
            }
        }
    }

    /**
     * Pairs with the registration at the end of initView, so events stop once the views are gone.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        EventBusHelper.unregisterEvent(this)
    }

    private fun clearOrCalculateCacheSize(clean: Boolean) {
        doAsync {
            // Clearing skips re-measuring and shows the fixed label "0.0M" straight away;
            // measuring shows whatever string getCacheSize returns.
            val showData = if (clean) {
                DataCleanManager.clearCache(mActivity)
                "0.0M"
            } else {
                DataCleanManager.getCacheSize(mActivity)
            }
            uiThread {
                cacheSizeView.text = showData
            }
        }
    }

    /**
     * Delivered on the main thread, so views can be changed directly. Login and logout both update
     * the header, toggle the logout row and reset VideoCoinReceiver, while an update only
     * refreshes the header. Unknown actions are ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onLoginEvent(event: LoginEvent) {
        when (event.action) {
            "action_login" -> {
                userInfoView.update(LoginManager.getUser())
                logoutView.visibility = View.VISIBLE
                VideoCoinReceiver.reset()
            }
            "action_logout" -> {
                userInfoView.update(LoginManager.getUser())
                logoutView.visibility = View.GONE
                VideoCoinReceiver.reset()
            }
            "action_update" -> {
                userInfoView.update(LoginManager.getUser())
            }
            else -> {
            }
        }
    }

    /**
     * Any StatusHistory posted on the bus reloads the strip from the database, whatever the event
     * holds.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onHistoryEvent(event: StatusHistory) {
        updateHistory()
    }

    /**
     * The local session is cleared whether the server call succeeds or fails, and offline the call
     * is skipped. So logout always completes on the device.
     */
    private fun logout() {
        if (NetworkUtil.isNetworkAvailable(mActivity)) {
            ApiService.api.logout()
                    .compose(RxUtil.ioToMainTransformer())
                    .subscribe(ResultSubscriber(onSuccess = { clearLoginState() },
                            onFailed = { clearLoginState() }))
        } else {
            clearLoginState()
        }
    }

    /**
     * Clears the stored login, hides the logout row, shows the header in its signed-out state and
     * records a tracking event.
     */
    private fun clearLoginState() {
        LoginManager.logout()
        logoutView.visibility = View.INVISIBLE
        userInfoView.update(null)
        ActionTracker.trackEvent("1026", "100", mapOf("login" to "no"))
    }

    /**
     * An inner class, so rows can reach the fragment's mActivity and context.
     */
    inner class HistoryItem : Item<StatusHistory> {

        /**
         * Filled by bindView, which the adapter is expected to call before bindData; bindData
         * reads all four.
         */
        private lateinit var rootView: View
        private lateinit var cover: ImageView
        private lateinit var title: TextView
        private lateinit var duration: TextView

        override fun getLayoutResId(): Int = R.layout.item_history_me

        override fun bindView(root: View) {
            rootView = root
            cover = root.findViewById(R.id.history_cover)
            title = root.findViewById(R.id.history_text)
            duration = root.findViewById(R.id.history_time)
        }

        override fun bindData(model: StatusHistory, position: Int) {
            // A history record without a status clears the row, so it keeps nothing a recycled
            // view showed before.
            if (model.status == null) {
                cover.setImageDrawable(null)
                title.text = ""
                duration.text = ""
                rootView.setOnClickListener(null)
            }
            // When the status is present, every view is overwritten, so a recycled row keeps
            // nothing from an earlier record.
            model.status?.let { status ->

                VideoUtil.loadCover(status.video, cover, 2)
                // Duration is multiplied by 1000 before formatting, e.g. 75 becomes 75000 for
                // DateUtil.formatDuration; this assumes the video is non-null whenever a status
                // exists.
                duration.text = DateUtil.formatDuration(status.video!!.duration * 1000)
                title.text = status.buildDisplayText(mActivity, null)
                // Tapping opens the video detail page with this record's status and the new_player
                // flag set to true.
                rootView.throttleClick {
                    ARouter.getInstance().build("/video/detail")
                            .withSerializable("status", model.status)
                            .withBoolean("new_player", true)
                            .navigation(context)
                }
            }
        }
    }

    companion object
}
