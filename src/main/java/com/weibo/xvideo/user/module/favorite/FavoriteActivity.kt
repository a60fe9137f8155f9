/*
 * Shows favorite videos in a pull-to-refresh list with load-more paging, and opens the detail
 * route when an item is tapped. onCreate builds the data source and its callback before the
 * adapter, then registers for favorite events and starts the first load; the callback reads the
 * adapter only when it runs, by which time the adapter exists. The loading flag lets only one
 * request run at a time, and the callback clears it on success or failure. Favorite events keep
 * the list in step without a reload.
 */
package com.weibo.xvideo.user.module.favorite

import android.os.Bundle
import androidx.recyclerview.widget.LinearLayoutManager
import com.alibaba.android.arouter.launcher.ARouter
import com.weibo.cd.base.BaseActivity
import com.weibo.cd.base.adapter.BaseRecyclerCommonAdapter
import com.weibo.cd.base.adapter.Item
import com.weibo.cd.base.adapter.OnLoadMoreListener
import com.weibo.cd.base.util.EventBusHelper
import com.weibo.cd.base.util.NetworkUtil
import com.weibo.cd.base.view.ErrorView
import com.weibo.cd.base.view.SwipeRefreshLayout
import com.weibo.cd.base.view.recycler.RecyclerViewEx
import com.weibo.xvideo.data.entity.Status
import com.weibo.xvideo.data.event.FavoriteEvent
import com.weibo.xvideo.data.source.DataSourceCallback
import com.weibo.xvideo.extend.bindView
import com.weibo.xvideo.module.item.VideoItemMini
import com.weibo.xvideo.user.R
import com.weibo.xvideo.user.datasource.FavoriteVideoSource
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class FavoriteActivity : BaseActivity(), OnLoadMoreListener, SwipeRefreshLayout.OnRefreshListener {

    private lateinit var favoriteAdapter: BaseRecyclerCommonAdapter<Status>
    private val refreshLayout: SwipeRefreshLayout by bindView(R.id.refresh_layout)
    private val recyclerView: RecyclerViewEx by bindView(R.id.recycler_view)
    private val errorView: ErrorView by bindView(R.id.error_view)
    private lateinit var dataSource: FavoriteVideoSource
    private var callback: DataSourceCallback<Status>? = null
    private var loading = false

    override fun getPageName(): String {
        return "1040"
    }

    override fun createTitleBar(): BaseActivity.TitleBar {
        return TitleBarBuilder()
                .build(this)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.page_refresh_recycle)
        initDataSource()
        initView()
        EventBusHelper.registerEvent(this)
        loadData(false)
    }

    private fun initView() {
        setTitle(R.string.my_favorite)
        recyclerView.layoutManager = LinearLayoutManager(this)
        favoriteAdapter = object : BaseRecyclerCommonAdapter<Status>(recyclerView) {
            override fun createItem(type: Any?): Item<Status> {
                // Tapping an item opens the detail route with the whole Status serialized and the
                // new-player flag set.
                return VideoItemMini {
                    ARouter.getInstance().build("/video/detail")
                            .withSerializable("status", it)
                            .withBoolean("new_player", true)
                            .navigation(this@FavoriteActivity)
                }
            }
        }
        recyclerView.adapter = favoriteAdapter
        favoriteAdapter.setOnLoadMoreListener(this)
        refreshLayout.setOnRefreshListener(this)
    }

    private fun initDataSource() {
        callback = DataSourceCallback({ list, isLoadMore ->
            loading = false
            favoriteAdapter.setHasMore(dataSource.hasMore())
            // Load-more only appends rows, while a refresh replaces the adapter contents and sets
            // the error view from whether the list ended up empty.
            if (isLoadMore) {
                favoriteAdapter.finishLoadMore()
                favoriteAdapter.addData(list)
            } else {
                refreshLayout.isRefreshing = false
                favoriteAdapter.setData(list)
                errorView.state = if (favoriteAdapter.isEmpty()) 3 else 0
            }
        }, { _, isLoadMore ->
            loading = false
            if (isLoadMore) {
                favoriteAdapter.finishLoadMore()
            } else {
                refreshLayout.isRefreshing = false
                // A failed refresh keeps the rows already shown; only the indicators and the error
                // view are reset.
                errorView.state = ErrorView.STATE_HIDE
            }
        })
        // The callback is kept in a field so that onRefresh can add it again after reset and
        // onDestroy can remove it.
        dataSource = FavoriteVideoSource(this, callback!!)
    }

    private fun loadData(isLoadMore: Boolean) {
       // a request is still running: only reset the loading indicators
       if (loading) {
            if (isLoadMore) {
                favoriteAdapter.finishLoadMore()
            } else {
                refreshLayout.isRefreshing = false
            }
            return
        }
        if (isLoadMore) {
            favoriteAdapter.showLoadMore(true)
        } else {
            refreshLayout.isRefreshing = true
        }
        // Set before the request, so a second refresh or scroll-triggered load that arrives
        // meanwhile is turned away by the check above.
        loading = true
        dataSource.request(isLoadMore)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: FavoriteEvent) {
        if (event.favorite) {
            // A newly favorited video goes to the top of the list without a request.
            favoriteAdapter.addItem(0, event.status)
        } else {
            favoriteAdapter.removeItem(event.status)
        }
    }

    override fun onLoadMore() {
        loadData(true)
    }

    override fun onRefresh() {
        if (NetworkUtil.isNetworkAvailable(this)) {
            // The callback is added again after reset, before the reload. When offline, the
            // spinner is stopped and no request is made.
            dataSource.reset()
            callback?.let {
                dataSource.addCallback(it)
            }
            loadData(false)
        } else {
            refreshLayout.isRefreshing = false
            errorView.state = ErrorView.STATE_HIDE
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        EventBusHelper.unregisterEvent(this)
        // Removing the callback keeps responses that arrive after the page is gone from reaching
        // its views.
        dataSource.removeCallback(callback)
    }
}
