/*
 * Shows the user's watch history as a list of videos grouped under today, yesterday and earlier
 * headers. Each time the page starts, getHistory loads the stored records off the UI thread,
 * counts them by day, inserts header entries and hands the list to the adapter on the UI thread.
 * The adapter makes a TimeItem for header entries and a VideoItemMini, which opens the video
 * detail page, for everything else. The title-bar clear button empties both the adapter and
 * HistoryManager.
 */
package com.weibo.xvideo.user.module.history

import android.content.DialogInterface
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import androidx.recyclerview.widget.LinearLayoutManager
import com.alibaba.android.arouter.launcher.ARouter
import com.weibo.cd.base.BaseActivity
import com.weibo.cd.base.adapter.BaseRecyclerCommonAdapter
import com.weibo.cd.base.adapter.Item
import com.weibo.cd.base.util.DateUtil
import com.weibo.cd.base.view.ErrorView
import com.weibo.cd.base.view.SwipeRefreshLayout
import com.weibo.cd.base.view.dialog.SimpleAlertDialog
import com.weibo.cd.base.view.recycler.RecyclerViewEx
import com.weibo.xvideo.common.db.HistoryManager
import com.weibo.xvideo.data.entity.Time
import com.weibo.xvideo.data.entity.Typeable
import com.weibo.xvideo.extend.bindView
import com.weibo.xvideo.extend.doAsync
import com.weibo.xvideo.extend.uiThread
import com.weibo.xvideo.extend.throttleClick
import com.weibo.xvideo.module.item.VideoItemMini
import com.weibo.xvideo.user.R
import java.io.Serializable

class HistoryActivity : BaseActivity() {

    private val recyclerView: RecyclerViewEx by bindView<RecyclerViewEx>(R.id.recycler_view)
    private val errorView: ErrorView by bindView<ErrorView>(R.id.error_view)

    override fun createTitleBar(): TitleBar {
        return TitleBarBuilder().build(this)
    }

    private lateinit var historyAdapter: BaseRecyclerCommonAdapter<Typeable>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.page_refresh_recycle)
        // Pull-to-refresh is turned off; the list reloads only through onStart.
        findViewById<SwipeRefreshLayout>(R.id.refresh_layout).isEnabled = false
        initView()
    }

    override fun onStart() {
        super.onStart()
        // Reloading here rather than in onCreate picks up videos watched on the detail page once
        // the user returns.
        getHistory()
    }

    private fun initView() {
        setTitle(R.string.watch_history)
        addToolbarMenuImage(R.drawable.history_clear).throttleClick {
            // Because the dialog cannot be cancelled, the user must choose; only the positive
            // button clears anything.
            val dialog = SimpleAlertDialog.createBuilder(this@HistoryActivity).setCancelable(false).setMessage(R.string.clear_history_confirm, Gravity.CENTER)
                    .setLeftButton(R.string.cancel)
                    .setRightButton(R.string.ok, DialogInterface.OnClickListener { dialog, _ ->
                        // 3: empty state
                        errorView.state = ErrorView.STATE_EMPTY
                        // The adapter and the stored history are both cleared, so the next onStart
                        // also finds nothing.
                        historyAdapter.clear()
                        HistoryManager.clearHistory()
                        dialog.dismiss()
                    }).create()
            dialog.show()
        }

        recyclerView.layoutManager = LinearLayoutManager(this)
        historyAdapter = object : BaseRecyclerCommonAdapter<Typeable>(recyclerView) {
            override fun getItemType(obj: Typeable?): Any {
                // A null entry falls back to ITEM_VIDEO, so createItem gives it a video item.
                return obj?.getItemType() ?: ITEM_VIDEO
            }

            override fun createItem(objType: Any?): Item<out Typeable> {
                return when (objType) {
                    // Every type except ITEM_TIME, including ITEM_VIDEO, gets a VideoItemMini.
                    ITEM_TIME -> TimeItem()
                    else -> {
                        VideoItemMini {
                                    ARouter.getInstance().build("/video/detail")
                                    .withSerializable("status", it as Serializable)
                                    .withBoolean("new_player", true)
                                    .navigation(this@HistoryActivity)
                        }
                    }
                }
            }
        }
        recyclerView.adapter = historyAdapter
    }

    private fun getHistory() {
        // The list is built off the UI thread, and views are touched only inside runOnUi.
        doAsync {
            val datas = arrayListOf<Typeable>()
            var todayCount = 0
            var yesterdayCount = 0
            val todayStart = DateUtil.getTodayStartMillis()
            val yesterdayStart = DateUtil.getYesterdayStartMillis()
            var showLongAgoTitle = false
            HistoryManager.loadAll()
                    .asSequence()
                    .mapNotNull {
                        it.status ?: return@mapNotNull null
                        // Each record falls in one of three bands by updateTime: before
                        // yesterday's start, between yesterday's and today's start, or today.
                        if (it.updateTime < yesterdayStart) {
                            showLongAgoTitle = true
                        } else if (it.updateTime < todayStart) {
                            yesterdayCount++
                        } else {
                            todayCount++
                        }
                        // Records whose status is null are dropped from the list.
                        it.status
                    }
                    .toMutableList<Typeable>().apply {
                        // group headers: -1 today, -2 yesterday, -3 earlier
                        if (showLongAgoTitle) {
                            // Headers go in from the highest index down, so each insert leaves the
                            // lower positions still to be used unshifted. With 2 today, 3
                            // yesterday and some earlier records: the earlier header goes at 5,
                            // the yesterday header at 2, then the today header at 0. The result is
                            // today at 0, yesterday at 3 and earlier at 7. These positions are
                            // only right if loadAll returns the newest records first.
                            add(todayCount + yesterdayCount, Time(-3L))
                        }
                        if (yesterdayCount > 0) {
                            add(todayCount, Time(-2L))
                        }
                        if (todayCount > 0) {
                            add(0, Time(-1L))
                        }
                    }
                    .let {
                        datas += it
                    }
            uiThread {
                // This is empty only when no record had a status, because headers are added only
                // alongside entries.
                if (datas.isEmpty()) {
                    // 3: empty state
                    errorView.state = ErrorView.STATE_EMPTY
                    recyclerView.visibility = View.GONE
                } else {
                    // 0: content shown
                    errorView.state = ErrorView.STATE_HIDE
                    recyclerView.visibility = View.VISIBLE
                    historyAdapter.setData(datas)
                }
            }
        }
    }

    inner class TimeItem : Item<Typeable> {

        private lateinit var view: ImageView

        override fun bindData(t: Typeable?, position: Int) {
            bindTime(t as Time?, position)
        }

        override fun getLayoutResId(): Int {
            return R.layout.item_history_group
        }

        override fun bindView(root: View) {
            view = root.findViewById(R.id.history_group_image)
        }

        fun bindTime(time: Time?, position: Int) {
            // A null header binds nothing, so the view keeps its previous image.
            time ?: return
            // The -1 and -2 markers from getHistory pick the today and yesterday images; any other
            // value, including -3, shows the earlier image.
            when (time.time) {
                -1L -> {
                    view.setImageResource(R.drawable.history_group_today)
                }
                -2L -> {
                    view.setImageResource(R.drawable.history_group_yesterday)
                }
                else -> {
                    view.setImageResource(R.drawable.history_group_earler)
                }
            }
        }
    }

    companion object {
        private const val ITEM_VIDEO = 0
        /**
         * createItem compares the type returned by getItemType with this value to choose a header
         * row.
         */
        private const val ITEM_TIME = 2
    }

    override fun getPageName(): String {
        return "1039"
    }
}
