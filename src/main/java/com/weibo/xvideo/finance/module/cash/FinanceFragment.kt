/*
 * Shows the finance home page: a header with coin and money totals, an exchange rate and a
 * seven-day sign-in strip, then a list of tasks. All of it is drawn from one BonusHomeResponse
 * held in bonusHome. On view creation the cached response is rendered at once. onRefresh then
 * fetches a fresh copy whenever the page loads lazily, becomes visible, is tab-clicked or gets a
 * refresh event, and writes the result back to the cache. Whether bonusHome is null decides
 * whether the preload placeholder or the error page is shown. initRecyclerView must run before any
 * refresh, because headerHolder and adapter are lateinit and are only assigned there.
 */
package com.weibo.xvideo.finance.module.cash

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import com.alibaba.android.arouter.facade.annotation.Route
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.weibo.cd.base.action.Action
import com.weibo.cd.base.action.DelayAction
import com.weibo.cd.base.adapter.BaseRecyclerCommonAdapter
import com.weibo.cd.base.adapter.Item
import com.weibo.cd.base.network.cache.CacheManager
import com.weibo.cd.base.network.request.RxUtil
import com.weibo.cd.base.util.EventBusHelper
import com.weibo.cd.base.util.NetworkUtil
import com.weibo.cd.base.util.NumberUtil
import com.weibo.cd.base.util.UIHelper
import com.weibo.cd.base.view.ErrorView
import com.weibo.cd.base.view.SwipeRefreshLayout
import com.weibo.cd.base.view.recycler.RecyclerViewEx
import com.weibo.cd.base.view.toast.ToastUtil
import com.weibo.xvideo.base.BaseTrackerFragment
import com.weibo.xvideo.common.net.ApiException
import com.weibo.xvideo.common.net.ErrorCode
import com.weibo.xvideo.common.net.HttpResultSubscriber
import com.weibo.xvideo.data.event.ClickTabEvent
import com.weibo.xvideo.extend.ViewAnimator
import com.weibo.xvideo.extend.bindView
import com.weibo.xvideo.extend.throttleClick
import com.weibo.xvideo.finance.R
import com.weibo.xvideo.finance.common.FinanceApiService
import com.weibo.xvideo.finance.data.entity.SignInfo
import com.weibo.xvideo.finance.data.entity.Task
import com.weibo.xvideo.finance.data.event.RefreshFinanceEvent
import com.weibo.xvideo.finance.data.response.BonusHomeResponse
import com.weibo.xvideo.finance.data.response.SignInResponse
import com.weibo.xvideo.finance.module.wallet.WalletActivity
import com.weibo.xvideo.finance.view.SignItem
import com.weibo.xvideo.module.login.LoginEvent
import com.weibo.xvideo.module.login.LoginFactor
import com.weibo.xvideo.module.login.LoginManager
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

@Route(path = "/finance/main")
class FinanceFragment : BaseTrackerFragment(), SwipeRefreshLayout.OnRefreshListener {
    /**
     * Last response loaded from the network or cache; null means nothing to show, so the preload
     * image or error page appears instead of the header and tasks.
     */
    private var bonusHome: BonusHomeResponse? = null
    private val refreshLayout: SwipeRefreshLayout by bindView(R.id.refresh_layout)
    private val recyclerView: RecyclerViewEx by bindView(R.id.recycler_view)
    private val errorView: ErrorView by bindView(R.id.error_view)
    private val toastSignSuccess: LinearLayout by bindView(R.id.toast_sign_success)
    private val preload: ImageView by bindView(R.id.preload)

    private lateinit var headerHolder: HeaderHolder
    private lateinit var adapter: BaseRecyclerCommonAdapter<Task>

    override fun createView(inflater: LayoutInflater, container: ViewGroup, bundle: Bundle?): View = inflater.inflate(R.layout.fragment_finance, container, false)

    /**
     * Sets up the list before the refresh listener and the event bus subscription, because every
     * handler they trigger touches headerHolder and adapter.
     */
    override fun onViewCreated(view: View) {
        initRecyclerView()
        refreshLayout.setOnRefreshListener(this)
        refreshLayout.setProgressViewOffset(48)
        EventBusHelper.registerEvent(this)
    }

    private fun initRecyclerView() {
        // Throws if the fragment is not attached to a context.
        val context = context!!
        headerHolder = HeaderHolder(context)
        // The header stays hidden until renderHeader has real data.
        headerHolder.root.visibility = View.GONE
        val manager = LinearLayoutManager(getContext())
        manager.orientation = LinearLayoutManager.VERTICAL
        recyclerView.layoutManager = manager
        adapter = object : BaseRecyclerCommonAdapter<Task>(recyclerView) {
            // adapter here resolves to the fragment's property, which is already assigned by the
            // time the adapter asks for items.
            override fun createItem(type: Any): Item<Task> = TaskItem(this@FinanceFragment, recyclerView, adapter)
        }
        adapter.addHeaderView(headerHolder.root)
        recyclerView.adapter = adapter
        // Retries only when the error page is up and no refresh is already running, so repeated
        // taps do not stack requests.
        errorView.throttleClick {
            // state 1: error page shown
            if (!refreshLayout.isRefreshing && errorView.state == ErrorView.STATE_ERROR) {
                onRefresh()
            }
        }
        (CacheManager.getInstance().get("KEY_FINANCE_CACHE") as BonusHomeResponse?).let { response ->
                bonusHome = response
                renderHeader()
                updatePreload()
        }
    }

    override fun lazyLoad() {
        onRefresh()
    }

    /**
     * Shows the animated placeholder only while there is no data; any non-null response hides it.
     */
    private fun updatePreload() {
        if (bonusHome == null) {
            preload.visibility = View.VISIBLE
            Glide.with(mContext)
                .load(R.drawable.preload)
                .apply(RequestOptions().centerCrop())
                .into(preload)
        } else {
            preload.visibility = View.GONE
        }
    }

    private fun saveCache() {
        CacheManager.getInstance().put("KEY_FINANCE_CACHE", bonusHome)
    }

    /**
     * The property is copied into a local so the null check smart-casts it.
     */
    private fun renderHeader() {
        val bonusHome = bonusHome
        if (bonusHome != null) {
            headerHolder.root.visibility = View.VISIBLE
            headerHolder.totalCoinView.text = bonusHome.totalCoin.toString()
            // The stored money value is divided by 100 before formatting, e.g. 1234 becomes
            // 12.34f, which is then passed to NumberUtil.number with 2.
            headerHolder.totalMoneyView.text = NumberUtil.number(bonusHome.totalMoney / 100.0f, 2)
            // rateMoney gets the same divide-by-100 step before it fills the finance_rate string
            // alongside rateCoin.
            headerHolder.rateView.text = getString(R.string.finance_rate, bonusHome.rateCoin, bonusHome.rateMoney / 100.0f)
            headerHolder.bindSignInfo(bonusHome.signInfo)
            adapter.setData(bonusHome.tasks)
        }
    }

    /**
     * Without a network it fails at once with a toast and keeps any previously shown data.
     */
    override fun onRefresh() {
        if (NetworkUtil.isNetworkAvailable(context)) {
            refreshLayout.isRefreshing = true
            FinanceApiService.api.bonusHome()
                    .compose(RxUtil.ioToMainTransformer())
                    .subscribe(HttpResultSubscriber(this@FinanceFragment, { resp: BonusHomeResponse? ->
                        refreshLayout.isRefreshing = false
                        // The fresh response replaces the old one and is cached before rendering,
                        // so the next view creation starts from it.
                        bonusHome = resp
                        saveCache()
                        renderHeader()
                        updatePreload()
                        errorView.state = ErrorView.STATE_HIDE
                    },
                            { err: ApiException ->
                                refreshLayout.isRefreshing = false
                                // If showErrorToast returns false for this code, a generic retry
                                // toast is shown instead.
                                if (!ErrorCode.showErrorToast(err.errorCode)) {
                                    ToastUtil.showResource(R.string.error_retry)
                                }
                                // A failed refresh only switches to the error page when nothing is
                                // loaded; otherwise the stale data stays on screen.
                                if (bonusHome == null) {
                                    preload.visibility = View.GONE
                                    errorView.state = ErrorView.STATE_ERROR
                                }
                            }
                    ))
        } else {
            refreshLayout.isRefreshing = false
            ToastUtil.showResource(R.string.error_network)
            if (bonusHome == null) {
                preload.visibility = View.GONE
                errorView.state = ErrorView.STATE_ERROR
            }
        }
    }

    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        // Refreshes each time the page becomes visible, but only once the fragment is added.
        if (isAdded && isVisibleToUser) {
            onRefresh()
        }
    }

    @Subscribe
    fun onEvent(event: ClickTabEvent) {
        // Refreshes only when the event's tabIndex equals 2.
        if (event.tabIndex == 2) {
            onRefresh()
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: RefreshFinanceEvent) {
        onRefresh()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: LoginEvent) {
        // On logout the cached response is overwritten with null and the page is emptied, so the
        // next user never sees the previous account's totals; updatePreload then shows the
        // placeholder.
        if ("action_logout" == event.action) {
            CacheManager.getInstance().put("KEY_FINANCE_CACHE", null)
            bonusHome = null
            headerHolder.root.visibility = View.GONE
            adapter.setData(arrayListOf())
            updatePreload()
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Pairs with the registration in onViewCreated so that no event reaches a destroyed view.
        EventBusHelper.unregisterEvent(this)
    }

    override fun getPageId(): String = "1032"

    /**
     * Builds the list header outside the fragment's layout and wires its click handlers. The
     * fragment fills in its text views and the sign-in strip.
     */
    inner class HeaderHolder(context: Context) {
        val root: View = UIHelper.inflate(context, R.layout.vw_finance_header, FrameLayout(context), false)
        private val signItems = arrayListOf<SignItem>()

        private val bannerView: ImageView = root.findViewById(R.id.banner)

        private val signView: ImageView = root.findViewById(R.id.sign)
        private val signedText: TextView = root.findViewById(R.id.signed)

        val totalCoinView: TextView = root.findViewById(R.id.total_coin)
        private val coinView: TextView = root.findViewById(R.id.coin)

        val totalMoneyView: TextView = root.findViewById(R.id.total_money)
        private val moneyView: TextView = root.findViewById(R.id.money)

        val rateView: TextView = root.findViewById(R.id.rate)

        init {
            Glide.with(context)
                .load(R.drawable.banner)
                .apply(RequestOptions().centerCrop())
                .into(bannerView)
            // Tapping the banner opens HelpActivity.
            bannerView.setOnClickListener {
                val intent = Intent(mActivity, HelpActivity::class.java)
                this@FinanceFragment.startActivity(intent)
            }

            // A signed-in user signs today through the API. Otherwise a login is requested first
            // and the page refreshes once the queued action runs.
            signView.setOnClickListener {
                if (LoginManager.isLoggedIn()) {
                    FinanceApiService.api.userSign()
                        .compose(RxUtil.ioToMainTransformer())
                        .subscribe(HttpResultSubscriber(null, { resp: SignInResponse? ->
                            if (resp != null) {
                                // The success popup fades and scales in over 200 ms, waits 1800
                                // ms, fades out over 200 ms and is then hidden, roughly 2.2
                                // seconds in all.
                                toastSignSuccess.visibility = View.VISIBLE
                                toastSignSuccess.findViewById<TextView>(R.id.sign_get_coin).text = resp.coin.toString()
                                ViewAnimator.animate(toastSignSuccess)
                                    .alpha(0f, 1f).scale(0f, 1f).duration(200L)
                                    .onStop {
                                        ViewAnimator.animate(toastSignSuccess)
                                            .alpha(1f, 0f).scale(1f, 0f).duration(200L)
                                            .onStop { toastSignSuccess.visibility = View.GONE }
                                            .startDelay(1800L)
                                            .start()
                                    }
                                    .start()
                            }
                            // Refreshes after any successful response, even a null one, so the
                            // strip and the sign button reflect the new state.
                            onRefresh()
                        }, { err: ApiException ->
                            if (ErrorCode.DUPLICATE_OPERATION == err.errorCode) {
                                ToastUtil.showResource(R.string.sign_duplicate)
                                onRefresh()
                            } else if (!ErrorCode.showErrorToast(err.errorCode)) {
                                ToastUtil.showResource(R.string.sign_failed)
                            }
                        }))
                } else {
                    // The shared DelayAction instance is reset, then given a LoginFactor and an
                    // action that refreshes the page.
                    DelayAction.getInstance().reset()
                        .addFactor(LoginFactor(mActivity, false))
                        .setAction(object : Action {
                            override fun execute() {
                                onRefresh()
                            }
                        })
                        .start()
                }
            }

            // Coin total opens the wallet on tab 1 when signed in; otherwise it goes through the
            // same login-then-refresh path as signing.
            totalCoinView.setOnClickListener {
                if (LoginManager.isLoggedIn()) {
                    val intent = Intent(mActivity, WalletActivity::class.java)
                    intent.putExtra("tab", 1)
                    this@FinanceFragment.startActivity(intent)
                } else {
                    DelayAction.getInstance().reset()
                        .addFactor(LoginFactor(mActivity, false))
                        .setAction(object : Action {
                            override fun execute() {
                                onRefresh()
                            }
                        })
                        .start()
                }
            }
            // The coin label forwards its tap to the total, so both behave the same.
            coinView.setOnClickListener {
                totalCoinView.performClick()
            }
            // Money total opens the wallet on tab 0, with the same login fallback.
            totalMoneyView.setOnClickListener {
                if (LoginManager.isLoggedIn()) {
                    val intent = Intent(mActivity, WalletActivity::class.java)
                    intent.putExtra("tab", 0)
                    this@FinanceFragment.startActivity(intent)
                } else {
                    DelayAction.getInstance().reset()
                        .addFactor(LoginFactor(mActivity, false))
                        .setAction(object : Action {
                            override fun execute() {
                                onRefresh()
                            }
                        })
                        .start()
                }
            }
            // The money label forwards its tap the same way.
            moneyView.setOnClickListener {
                totalMoneyView.performClick()
            }

            // Exactly seven day views are collected; bindSignInfo relies on this count when
            // indexing them.
            signItems += root.findViewById<SignItem>(R.id.sign_day1)
            signItems += root.findViewById<SignItem>(R.id.sign_day2)
            signItems += root.findViewById<SignItem>(R.id.sign_day3)
            signItems += root.findViewById<SignItem>(R.id.sign_day4)
            signItems += root.findViewById<SignItem>(R.id.sign_day5)
            signItems += root.findViewById<SignItem>(R.id.sign_day6)
            signItems += root.findViewById<SignItem>(R.id.sign_day7)
            // Each day starts with a title numbered 1 to 7, a count of 0 and an unsigned state
            // until data arrives.
            signItems.forEachIndexed { index, item ->
                val title = getString(R.string.invite_day, index + 1)
                item.bind(title, 0, false)
            }
        }

        /**
         * Fills the seven day slots from info.list and sums their coins for the signed message.
         */
        fun bindSignInfo(info: SignInfo?) {
            var coin = 0
            val days = info?.list
            if (info != null && days != null) {
                // The list is capped at seven so signItems is never indexed out of range. With 10
                // entries only the first 7 are shown; with 3 entries only slots 0 to 2 are updated
                // and the rest keep their earlier values.
                val list = days.subList(0, days.size.coerceAtMost(7))
                list.forEachIndexed { index, day ->
                    signItems[index].count.text = day.coin.toString()
                    signItems[index].update(day.signed)
                    coin += day.coin
                }
            }
            // When today is true, the sign button is swapped for a text carrying the sum of the
            // shown days' coins. For example, days worth 10, 20 and 30 give 60. A null info counts
            // as not signed.
            if (info?.today == true) {
                signView.visibility = View.GONE
                signedText.visibility = View.VISIBLE
                signedText.text = getString(R.string.finance_signed, coin)
            } else {
                signView.visibility = View.VISIBLE
                signedText.visibility = View.GONE
            }
        }
    }

    companion object
}
