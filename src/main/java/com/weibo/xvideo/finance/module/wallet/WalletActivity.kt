/*
 * Shows the wallet: a header with the cash balance and a withdraw button, above two paged lists,
 * money and coins, that share one ScrollableLayout and one ErrorView. loadWalletHome fetches the
 * balance and the first page of both lists in one request and stores each list's next cursor.
 * onLoadMore then pages only the visible tab's list, using that tab's cursor. tabIndex decides the
 * scroll target, which list applyListState shows and which loader onLoadMore calls, so it must be
 * set before any of them runs. A WithdrawResultEvent from the event bus triggers a full reload,
 * and that registration is undone in onDestroy.
 */
package com.weibo.xvideo.finance.module.wallet

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import com.gyf.barlibrary.ImmersionBar
import com.weibo.cd.base.BaseActivity
import com.weibo.cd.base.adapter.BaseRecyclerCommonAdapter
import com.weibo.cd.base.adapter.Item
import com.weibo.cd.base.adapter.OnLoadMoreListener
import com.weibo.cd.base.network.request.RxUtil
import com.weibo.cd.base.util.DateUtil
import com.weibo.cd.base.util.EventBusHelper
import com.weibo.cd.base.util.NetworkUtil
import com.weibo.cd.base.util.NumberUtil
import com.weibo.cd.base.util.ScreenUtil
import com.weibo.cd.base.view.ErrorView
import com.weibo.cd.base.view.recycler.RecyclerViewEx
import com.weibo.cd.base.view.scrollable.ScrollableLayout
import com.weibo.cd.base.view.toast.ToastUtil
import com.weibo.xvideo.common.net.ErrorCode
import com.weibo.xvideo.common.net.HttpResultSubscriber
import com.weibo.xvideo.extend.bindView
import com.weibo.xvideo.extend.dpToPx
import com.weibo.xvideo.extend.throttleClick
import com.weibo.xvideo.finance.R
import com.weibo.xvideo.finance.common.FinanceApiService
import com.weibo.xvideo.finance.data.entity.WalletItemData
import com.weibo.xvideo.finance.data.event.WithdrawResultEvent
import kotlin.math.min
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class WalletActivity : BaseActivity(), OnLoadMoreListener {

    private val headerView by bindView<View>(R.id.wallet_header)
    private val moneyTextView by bindView<TextView>(R.id.wallet_money)
    private val withdraw by bindView<Button>(R.id.wallet_withdraw)
    private val scrollableLayout by bindView<ScrollableLayout>(R.id.scrollable_layout)
    private val errorView by bindView<ErrorView>(R.id.error_view)
    private val moneyRecycler by bindView<RecyclerViewEx>(R.id.wallet_money_list)
    private val coinRecycler by bindView<RecyclerViewEx>(R.id.wallet_coin_list)
    private val tabMoney by bindView<TextView>(R.id.wallet_tab_money)
    private val tabCoin by bindView<TextView>(R.id.wallet_tab_coin)
    private val splitMoney by bindView<View>(R.id.wallet_tab_split_money)
    private val splitCoin by bindView<View>(R.id.wallet_tab_split_coin)

    private var immersionBar: ImmersionBar? = null

    private lateinit var moneyAdapter: BaseRecyclerCommonAdapter<WalletItemData>
    private lateinit var coinAdapter: BaseRecyclerCommonAdapter<WalletItemData>

    /**
     * Either MONEY_TAB or COIN_TAB; onCreate overwrites this from the "tab" intent extra before
     * anything reads it.
     */
    private var tabIndex = 1
    /**
     * Next-page cursor for each list. INIT_CURSOR means the home request has not filled this list
     * yet, so a tab click refetches; LAST_CURSOR turns off load-more for that list.
     */
    private var moneyCursor = "-1"
    private var coinCursor = "-1"

    override fun createTitleBar(): TitleBar {
        return TitleBarBuilder()
                .setOverlay(true)
                .setWithStatusBar(true)
                .build(this)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_wallet)
        // Read before the click handlers, setupScrollableLayout and updateTabState, which all
        // branch on tabIndex; a missing extra opens the money tab.
        tabIndex = intent.getIntExtra("tab", 0)
        immersionBar = ImmersionBar.with(this)
        immersionBar?.transparentStatusBar()?.init()
        title = getString(R.string.wallet_title)
        withdraw.throttleClick {
            startActivity(Intent(this@WalletActivity, WithdrawActivity::class.java))
        }
        tabMoney.throttleClick {
            tabIndex = 0
            updateTabState()
            // A cursor still at INIT_CURSOR means the home request never succeeded for this list,
            // so it is fetched again; otherwise the list already holds data and only needs
            // showing.
            if (moneyCursor == INIT_CURSOR) {
                loadWalletHome()
            } else {
                applyListState(ErrorView.STATE_EMPTY)
            }
        }
        tabCoin.throttleClick {
            tabIndex = COIN_TAB
            updateTabState()
            if (coinCursor == INIT_CURSOR) {
                loadWalletHome()
            } else {
                applyListState(ErrorView.STATE_EMPTY)
            }
        }
        setupRecyclers()
        setupScrollableLayout()
        initErrorView()
        // Lets onEvent reload after a withdrawal; it must be paired with the unregister in
        // onDestroy.
        EventBusHelper.registerEvent(this)
        updateTabState()
        loadWalletHome()
    }

    private fun setupRecyclers() {
        // Both adapters report load-more to this activity, and onLoadMore chooses the list by
        // tabIndex rather than by which adapter asked.
        moneyAdapter = object : BaseRecyclerCommonAdapter<WalletItemData>(moneyRecycler) {
            override fun createItem(type: Any?): Item<WalletItemData> = WalletItem(MONEY_TAB)
        }
        moneyAdapter.setOnLoadMoreListener(this)
        moneyRecycler.adapter = moneyAdapter
        moneyRecycler.layoutManager = LinearLayoutManager(this)

        coinAdapter = object : BaseRecyclerCommonAdapter<WalletItemData>(coinRecycler) {
            override fun createItem(type: Any?): Item<WalletItemData> = WalletItem(COIN_TAB)
        }
        coinAdapter.setOnLoadMoreListener(this)
        coinRecycler.adapter = coinAdapter
        coinRecycler.layoutManager = LinearLayoutManager(this)
    }

    private fun setupScrollableLayout() {
        // Only the starting target; updateTabState replaces it on every tab switch.
        val scrollable = if (tabIndex == COIN_TAB) coinRecycler else moneyRecycler
        scrollableLayout.setCurrentScrollableView(scrollable)
        val toolBarHeight = resources.getDimensionPixelSize(R.dimen.toolbar_with_status_height)
        scrollableLayout.setScrollPaddingTop(toolBarHeight)
        scrollableLayout.setOnScrollListener(object : ScrollableLayout.OnScrollListener {
            override fun onScroll(currentY: Int, maxY: Int) {
                if (currentY <= 0) {
                    titleBar?.backgroundView?.alpha = 0f
                } else {
                    // Fades the title bar in as the header scrolls under it. With a 600px header
                    // and a 200px toolbar, total is 400, so currentY 100 gives alpha 0.25, and any
                    // currentY of 400 or more stays at 1.
                    val total = headerView.height - toolBarHeight
                    val alpha = min(currentY, total).toFloat() / total
                    titleBar?.backgroundView?.alpha = alpha
                }
            }
        })
    }

    private fun initErrorView() {
        errorView.withGreyProgress().throttleClick {
            // Taps retry only in state 1, the state set when a load fails or the network is down;
            // taps in any other state are ignored.
            if (ErrorView.STATE_ERROR == errorView.state) {
                loadWalletHome()
            }
        }
        errorView.layoutParams.height = resources.displayMetrics.heightPixels -
                316.dpToPx(this)
        // Starts in state 2, the same state loadWalletHome sets while a request is in flight.
        errorView.state = ErrorView.STATE_LOADING
    }

    private fun updateTabState() {
        if (tabIndex == MONEY_TAB) {
            tabMoney.isSelected = true
            tabCoin.isSelected = false
            splitMoney.visibility = View.VISIBLE
            splitCoin.visibility = View.GONE
            scrollableLayout.setCurrentScrollableView(moneyRecycler)
        } else {
            tabMoney.isSelected = false
            tabCoin.isSelected = true
            splitMoney.visibility = View.GONE
            splitCoin.visibility = View.VISIBLE
            scrollableLayout.setCurrentScrollableView(coinRecycler)
        }
    }

    /**
     * Shows the current tab's list and hides the other one. If the current adapter is empty, the
     * state goes to the error view instead (callers pass 1 on failure, 2 while loading, 3 after
     * success). If the adapter has rows, the list is shown and the error view hidden, whatever the
     * state.
     */
    private fun applyListState(state: Int) {
        if (tabIndex == MONEY_TAB) {
            coinRecycler.visibility = View.GONE
            if (moneyAdapter.isEmpty) {
                errorView.state = state
            } else {
                moneyRecycler.visibility = View.VISIBLE
                errorView.visibility = View.GONE
            }
        } else {
            moneyRecycler.visibility = View.GONE
            if (coinAdapter.isEmpty) {
                errorView.state = state
            } else {
                coinRecycler.visibility = View.VISIBLE
                errorView.visibility = View.GONE
            }
        }
    }

    /**
     * Either adapter can trigger this, and the visible tab's list and cursor are the ones used.
     */
    override fun onLoadMore() {
        if (tabIndex == MONEY_TAB) {
            loadMoreMoney()
        } else {
            loadMoreCoin()
        }
    }

    private fun loadWalletHome() {
        // Offline, state 1 makes a tap on the error view retry, and the toast tells the user why.
        if (!NetworkUtil.isNetworkAvailable(this)) {
            applyListState(ErrorView.STATE_ERROR)
            ToastUtil.showResource(R.string.error_network)
            return
        }
        applyListState(ErrorView.STATE_LOADING)
        FinanceApiService.api
                .walletHome()
                .compose(RxUtil.ioToMainTransformer())
                .subscribe(HttpResultSubscriber(this, { response ->
                    response?.let {
                        // totalMoney is divided by 100 before formatting, so 12345 becomes 123.45.
                        moneyTextView.text = NumberUtil.number(it.totalMoney.toFloat() / 100, 2)
                        // Both lists are replaced rather than appended, and both cursors are
                        // reset. A reload after a withdrawal therefore drops pages loaded earlier.
                        // A cursor equal to LAST_CURSOR means the first page was also the last.
                        moneyCursor = response.moneysNextCursor
                        moneyAdapter.setHasMore(moneyCursor != LAST_CURSOR)
                        moneyAdapter.setData(it.moneys)
                        coinCursor = response.coinsNextCursor
                        coinAdapter.setHasMore(coinCursor != LAST_CURSOR)
                        coinAdapter.setData(it.coins)
                        // Reaches the error view only when the current tab's list came back empty.
                        applyListState(ErrorView.STATE_EMPTY)
                    }
                }, { exception ->
                    ErrorCode.showErrorToast(exception.errorCode)
                    // With an empty list, state 1 lets a tap on the error view retry.
                    applyListState(ErrorView.STATE_ERROR)
                }))
    }

    private fun loadMoreMoney() {
        if (!NetworkUtil.isNetworkAvailable(this)) {
            ToastUtil.showResource(R.string.error_network)
            // finishLoadMore is called on every exit path, this early return included, so each
            // onLoadMore is matched by exactly one finishLoadMore.
            moneyAdapter.finishLoadMore()
            return
        }
        FinanceApiService.api
                .moneyList(moneyCursor)
                .compose(RxUtil.ioToMainTransformer())
                .subscribe(HttpResultSubscriber(this, { response ->
                    moneyAdapter.finishLoadMore()
                    response?.let {
                        // The cursor advances to the response's nextCursor, new rows are appended
                        // with addData, and reaching LAST_CURSOR stops further load-more.
                        moneyCursor = it.nextCursor!!
                        moneyAdapter.setHasMore(it.nextCursor != LAST_CURSOR)
                        moneyAdapter.addData(it.moneys)
                    }
                    applyListState(ErrorView.STATE_EMPTY)
                }, { exception ->
                    moneyAdapter.finishLoadMore()
                    // On failure the cursor is left unchanged, so the next load-more asks for the
                    // same page again.
                    applyListState(ErrorView.STATE_ERROR)
                    ErrorCode.showErrorToast(exception.errorCode)
                }))
    }

    /**
     * Same flow as loadMoreMoney, but with coinCursor, coinAdapter and the coins field.
     */
    private fun loadMoreCoin() {
        if (!NetworkUtil.isNetworkAvailable(this)) {
            ToastUtil.showResource(R.string.error_network)
            coinAdapter.finishLoadMore()
            return
        }
        FinanceApiService.api
                .coinList(coinCursor)
                .compose(RxUtil.ioToMainTransformer())
                .subscribe(HttpResultSubscriber(this, { response ->
                    coinAdapter.finishLoadMore()
                    response?.let {
                        // Advances coinCursor, and only coinCursor, so paging the coin list never
                        // moves the money list's position.
                        coinCursor = it.nextCursor!!
                        coinAdapter.setHasMore(it.nextCursor != LAST_CURSOR)
                        coinAdapter.addData(it.coins)
                    }
                    applyListState(ErrorView.STATE_EMPTY)
                }, { exception ->
                    coinAdapter.finishLoadMore()
                    applyListState(ErrorView.STATE_ERROR)
                    ErrorCode.showErrorToast(exception.errorCode)
                }))
    }

    /**
     * Runs on the main thread once a withdrawal result is posted and reloads the balance and both
     * lists. When offline it does nothing, with no toast and no error state.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: WithdrawResultEvent) {
        if (NetworkUtil.isNetworkAvailable(this)) {
            loadWalletHome()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Matches the registration in onCreate.
        EventBusHelper.unregisterEvent(this)
        immersionBar?.destroy()
    }

    override fun getPageName() = "1033"

    /**
     * One row for either list. tab is fixed by the adapter that creates the row and picks money or
     * coin formatting.
     */
    inner class WalletItem(private val tab: Int) : Item<WalletItemData> {

        private lateinit var titleView: TextView
        private lateinit var totalView: TextView
        private lateinit var descView: TextView
        private lateinit var timeView: TextView

        override fun getLayoutResId(): Int = R.layout.item_wallet

        /**
         * Views are looked up once here, so bindModel only sets text and visibility.
         */
        override fun bindView(root: View) {
            titleView = root.findViewById(R.id.wallet_item_title)
            totalView = root.findViewById(R.id.wallet_item_total)
            descView = root.findViewById(R.id.wallet_item_desc)
            timeView = root.findViewById(R.id.wallet_item_time)
        }

        override fun bindData(t: WalletItemData, index: Int) {
            bindModel(t, index)
        }

        fun bindModel(model: WalletItemData, index: Int) {
            titleView.text = model.title
            when (tab) {
                MONEY_TAB -> {
                    if (model.total > 0) {
                        // Money totals are in hundredths: 250 is shown as 2.5 through
                        // wallet_item_yuan1, while zero or negative totals use wallet_item_yuan.
                        totalView.text = getString(R.string.wallet_item_yuan1, model.total * 0.01f)
                    } else {
                        totalView.text = getString(R.string.wallet_item_yuan, model.total * 0.01f)
                    }
                }
                COIN_TAB -> {
                    if (model.total > 0) {
                        // Coin totals are shown as they are, with the same split: positive values
                        // use wallet_item_coin1 and zero or negative use wallet_item_coin.
                        totalView.text = getString(R.string.wallet_item_coin1, model.total)
                    } else {
                        totalView.text = getString(R.string.wallet_item_coin, model.total)
                    }
                }
                else -> {
                    totalView.text = model.total.toString()
                }
            }
            // Shown as year-month-day hour:minute:second.
            timeView.text = DateUtil.formatDate("yyyy-MM-dd HH:mm:ss", model.timestamp!!)
            // Visibility is set in both branches, so the result never depends on what the row
            // showed before.
            if (model.desc.isNullOrEmpty()) {
                descView.visibility = View.GONE
            } else {
                descView.visibility = View.VISIBLE
                descView.text = model.desc
            }
        }
    }

    companion object {
        /**
         * INIT_CURSOR marks a list the home request has not filled; LAST_CURSOR, from the server,
         * marks that no further page exists.
         */
        private const val INIT_CURSOR = "-1"
        private const val LAST_CURSOR = "0"

        /**
         * These are also the values compared against the "tab" intent extra.
         */
        const val MONEY_TAB = 0
        const val COIN_TAB = 1
    }
}
