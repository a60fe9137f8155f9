/*
 * Shows an invitation page that loads the user's invite code, reward rules and invited users, and
 * lets the user copy the code, share a generated invite image to chat and social apps, and switch
 * between a rules tab and an invited-users tab in a single RecyclerView. onCreate wires the views
 * and clicks, then calls loadHomeData. A successful load stores the response in invitation and
 * calls updateContent, which builds both adapters once and fills them. The invitation field is the
 * shared state: while it is null the error view covers the page and the title bar stays opaque,
 * and sharing, copying and paging all read their code or cursors from it. A load-more from either
 * adapter pages the list of the current tab through loadInvitationList.
 */
package com.weibo.xvideo.finance.module.invite

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.recyclerview.widget.LinearLayoutManager
import cn.ezandroid.ezpermission.EZPermission
import cn.ezandroid.ezpermission.Permission
import cn.ezandroid.ezpermission.PermissionCallback
import com.alibaba.android.arouter.facade.annotation.Route
import android.graphics.drawable.Drawable
import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import com.gyf.barlibrary.ImmersionBar
import com.sina.weibo.sdk.api.ImageObject
import com.sina.weibo.sdk.api.WeiboMultiMessage
import com.sina.weibo.sdk.share.WbShareCallback
import com.sina.weibo.sdk.share.WbShareHandler
import com.tencent.tauth.Tencent
import com.weibo.cd.base.BaseActivity
import com.weibo.cd.base.adapter.BaseRecyclerCommonAdapter
import com.weibo.cd.base.adapter.Item
import com.weibo.cd.base.adapter.OnLoadMoreListener
import com.weibo.cd.base.network.request.CustomSchedulers
import com.weibo.cd.base.network.request.RxUtil
import com.weibo.cd.base.util.EventBusHelper
import com.weibo.cd.base.util.NetworkUtil
import com.weibo.cd.base.util.UIHelper
import com.weibo.cd.base.view.ErrorView
import com.weibo.cd.base.view.recycler.RecyclerViewEx
import com.weibo.cd.base.view.scrollable.ScrollableLayout
import com.weibo.cd.base.view.toast.ToastUtil
import com.weibo.xvideo.common.net.ErrorCode
import com.weibo.xvideo.common.net.HttpResultSubscriber
import com.weibo.xvideo.common.tracker.ActionTracker
import com.weibo.xvideo.extend.bindView
import com.weibo.xvideo.extend.throttleClick
import com.weibo.xvideo.finance.R
import com.weibo.xvideo.finance.common.FinanceApiService
import com.weibo.xvideo.finance.data.entity.Invitation
import com.weibo.xvideo.finance.data.response.InvitationHomeResponse
import com.weibo.xvideo.finance.data.response.InvitationListResponse
import com.weibo.xvideo.finance.view.TipView
import com.weibo.xvideo.module.share.QQManager
import com.weibo.xvideo.module.share.WXResultEvent
import com.weibo.xvideo.module.share.WechatManager
import com.weibo.xvideo.module.share.WeiboManager
import com.weibo.xvideo.util.getColor as resColor
import io.reactivex.BackpressureStrategy
import io.reactivex.Flowable
import io.reactivex.FlowableOnSubscribe
import org.greenrobot.eventbus.Subscribe

/**
 * Implements OnLoadMoreListener so that both adapters can pass their load-more callbacks to this
 * activity's onLoadMore.
 */
@Route(path = "/finance/invite")
class InviteActivity : BaseActivity(), OnLoadMoreListener {

    /**
     * The banner is drawn as this view's background, and its height sets how far the user scrolls
     * before the title bar becomes fully opaque.
     */
    private val headerLayout: View by bindView(R.id.header_layout)
    private val errorView: ErrorView by bindView(R.id.error_view)
    private val recyclerView: RecyclerViewEx by bindView(R.id.recycler_view)
    private val scrollableLayout: ScrollableLayout by bindView(R.id.scrollable_layout)

    private val copyBtn: ImageView by bindView(R.id.copy_iv)
    private val inviteCode: TextView by bindView(R.id.invite_code)
    private val wxIcon: ImageView by bindView(R.id.wx)
    private val pyqIcon: ImageView by bindView(R.id.pyq)
    private val wbIcon: ImageView by bindView(R.id.wb)
    private val qqIcon: ImageView by bindView(R.id.qq)
    private val qzoneIcon: ImageView by bindView(R.id.qzone)

    private val ruleTitle: TextView by bindView(R.id.rule_title)
    private val ruleTitleSplit: TextView by bindView(R.id.rule_title_split)
    private val inviteUserTitle: TextView by bindView(R.id.invite_user)
    private val inviteUserSplit: TextView by bindView(R.id.invite_user_split)

    /**
     * Created and registered on the first Weibo share, then reused. onActivityResult passes every
     * non-Tencent result to it, and onDestroy drops it.
     */
    private var shareHandler: WbShareHandler? = null
    private var immersionBar: ImmersionBar? = null

    /**
     * Home response, which stays null until the first successful load. Later code dereferences it
     * with !!, so that code must run only after updateContent has set it.
     */
    private var invitation: InvitationHomeResponse? = null
    /**
     * 0 shows the rules list and 1 shows the invited-users list. The tab handlers compare against
     * it so that tapping the current tab again does not reattach the adapter.
     */
    private var tabIndex = 0

    private lateinit var rulesAdapter: BaseRecyclerCommonAdapter<Invitation>
    private lateinit var usersAdapter: BaseRecyclerCommonAdapter<Invitation>
    /**
     * Set once updateContent has built both adapters, so a later reload refills the same adapters
     * instead of creating new ones with new headers.
     */
    private var adaptersInitialized = false
    /**
     * Empty-state footer for the users list. It is created in initView so that updateContent can
     * always remove it before deciding whether to add it again.
     */
    private lateinit var userEmptyView: UserEmptyFooter
    private lateinit var userHeaderView: UserHeader

    /**
     * An overlay title bar that includes the status bar, so it sits over the banner and its alpha
     * can fade in and out with scrolling.
     */
    override fun createTitleBar(): BaseActivity.TitleBar {
        return TitleBarBuilder()
            .setOverlay(true)
            .setWithStatusBar(true)
            .build(this)
    }

    /**
     * Views and clicks are wired before loadHomeData because that method's callbacks touch them.
     * Registering on the event bus lets onEvent receive WeChat share results.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_invite)
        setTitle(R.string.invite_title)
        immersionBar = ImmersionBar.with(this)
        immersionBar?.transparentStatusBar()?.init()
        initView()
        initClick()
        loadHomeData()
        EventBusHelper.registerEvent(this)
    }

    private fun initView() {
        // The banner image is loaded asynchronously and set as the header's background instead of
        // into an ImageView.
        Glide.with(this).load(R.drawable.invitation_banner).into(object : CustomTarget<Drawable>() {
            override fun onResourceReady(resource: Drawable, transition: Transition<in Drawable>?) = headerLayout.setBackground(resource)
            override fun onLoadCleared(placeholder: Drawable?) {}
        })

        recyclerView.layoutManager = LinearLayoutManager(this)
        userEmptyView = UserEmptyFooter()
        // The title stays opaque while nothing is loaded, so it remains readable over the error
        // view.
        setTitleAlpha(1f)
        // Scrolling stays disabled until updateContent enables it after the first successful load.
        scrollableLayout.setEnable(false)
        scrollableLayout.setCurrentScrollableView(recyclerView)
        val dimensionPixelSize = resources.getDimensionPixelSize(R.dimen.toolbar_with_status_height)
        // Scrolling stops below the toolbar-plus-status-bar height, so the tabs stay visible under
        // the title bar.
        scrollableLayout.setScrollPaddingTop(dimensionPixelSize)
        scrollableLayout.setOnScrollListener(object : ScrollableLayout.OnScrollListener {
            // Fades the title in with the scroll offset: alpha = min(i, h - d) / (h - d), where h
            // is the header height and d is the toolbar height. For example, with h = 600 and d =
            // 200, an offset of 100 gives 0.25, and any offset of 400 or more gives 1. At offset 0
            // the title is transparent once data exists and opaque otherwise.
            override fun onScroll(i: Int, i2: Int) {
                if (i <= 0) {
                    setTitleAlpha(if (invitation == null) 1f else 0f)
                } else {
                    val max = Math.min(i, headerLayout.height - dimensionPixelSize)
                    setTitleAlpha(max * 1f / (headerLayout.height - dimensionPixelSize))
                }
            }
        })
    }

    private fun initClick() {
        errorView.withGreyProgress().throttleClick {
            // Scrolls back to the top first, so the error view and content line up again when the
            // retry succeeds.
            scrollableLayout.scrollTo(0, 0)
            // state 1: loading failed, tap to retry
            if (errorView.state == ErrorView.STATE_ERROR) {
                loadHomeData()
            }
        }
        copyBtn.throttleClick {
            copyInviteCode()
        }
        inviteCode.throttleClick {
            copyInviteCode()
        }
        // Each share button follows the same pattern: check that the app is installed, get the
        // image path through shareImage, then send it. The tracker event fires whether or not the
        // app is installed.
        wxIcon.throttleClick {
            if (WechatManager.isWeixinInstalled) {
                shareImage {
                    // The "from" param comes back in the WXResultEvent, and onEvent uses it to
                    // react only to shares started from this page.
                    WechatManager.shareImageToFriend(it, extras = mapOf("from" to "invite"))
                }
            } else {
                ToastUtil.showResource(R.string.invite_not_install_app)
            }
            ActionTracker.trackEvent(pageName, "110", mapOf("type" to "wechat"))
        }
        pyqIcon.throttleClick {
            if (WechatManager.isWeixinInstalled) {
                shareImage {
                    WechatManager.shareImageToTimeline(it, extras = mapOf("from" to "invite"))
                }
            } else {
                ToastUtil.showResource(R.string.invite_not_install_app)
            }
            ActionTracker.trackEvent(pageName, "110", mapOf("type" to "wechatmoment"))
        }
        wbIcon.throttleClick {
            if (WeiboManager.isWeiboInstalled) {
                // The share result for this path comes back through onActivityResult to
                // shareHandler.
                shareImage { path ->
                    val imageObject = ImageObject()
                    imageObject.imagePath = path
                    val weiboMessage = WeiboMultiMessage()
                    weiboMessage.imageObject = imageObject
                    if (shareHandler == null) {
                        shareHandler = WbShareHandler(this@InviteActivity)
                        shareHandler?.registerApp()
                    }
                    shareHandler?.shareMessage(weiboMessage, true)
                }
            } else {
                ToastUtil.showResource(R.string.invite_not_install_app)
            }
            ActionTracker.trackEvent(pageName, "110", mapOf("type" to "weibo"))
        }
        qqIcon.throttleClick {
            if (QQManager.hasQqInstalled()) {
                shareImage {
                    // qqListener is passed here and also to Tencent.onActivityResultData, so the
                    // same listener receives the result.
                    QQManager.shareImageToQQ(
                        this@InviteActivity,
                        it,
                        qqListener
                    )
                }
            } else {
                ToastUtil.showResource(R.string.invite_not_install_app)
            }
            ActionTracker.trackEvent(pageName, "110", mapOf("type" to "qq"))
        }
        qzoneIcon.throttleClick {
            if (QQManager.hasQqInstalled()) {
                shareImage {
                    QQManager.publishToQzone(
                        this@InviteActivity,
                        "",
                        it,
                        qqListener
                    )
                }
            } else {
                ToastUtil.showResource(R.string.invite_not_install_app)
            }
            ActionTracker.trackEvent(pageName, "110", mapOf("type" to "qqzone"))
        }
        // Starts with the rules tab selected, which matches the initial tabIndex of 0.
        ruleTitle.isSelected = true
        ruleTitle.throttleClick {
            // The underline and selection update on every tap, but the adapter is swapped only
            // when the tab actually changes.
            ruleTitleSplit.visibility = View.VISIBLE
            inviteUserSplit.visibility = View.INVISIBLE
            ruleTitle.isSelected = true
            inviteUserTitle.isSelected = false
            if (tabIndex != 0) {
                tabIndex = 0
                recyclerView.adapter = rulesAdapter
                recyclerView.setBackgroundColor(resColor(R.color.transparent))
            }
        }
        inviteUserTitle.throttleClick {
            ruleTitleSplit.visibility = View.INVISIBLE
            inviteUserSplit.visibility = View.VISIBLE
            inviteUserTitle.isSelected = true
            ruleTitle.isSelected = false
            if (tabIndex != 1) {
                tabIndex = 1
                recyclerView.adapter = usersAdapter
                // With no invited users the header is hidden and background1 shows behind the
                // empty footer. updateContent repeats this logic, so the two places must stay in
                // step.
                if (usersAdapter.data.isEmpty()) {
                    userHeaderView.view.visibility = View.INVISIBLE
                    recyclerView.setBackgroundColor(resColor(R.color.background1))
                } else {
                    userHeaderView.view.visibility = View.VISIBLE
                    recyclerView.setBackgroundColor(resColor(R.color.transparent))
                }
            }
        }
    }

    /**
     * Returns silently until a code has loaded. A cached image path is passed straight to
     * function. Otherwise the image is built off the main thread once the permission is granted,
     * and function receives its path on the main thread.
     */
    private fun shareImage(function: (String) -> Unit) {
        val code = invitation?.code ?: return
        if (ShareImageHelper.isImageCached(code)) {
            function.invoke(ShareImageHelper.getImagePath(code))
        } else {
            checkPermission {
                Flowable.create(FlowableOnSubscribe<String> {
                    // Emits exactly one path and then completes, so the backpressure strategy
                    // never drops anything here.
                    it.onNext(ShareImageHelper.createShareImage(this@InviteActivity, code))
                    it.onComplete()
                }, BackpressureStrategy.DROP)
                    .compose(RxUtil.ioToMainTransformer())
                    .doOnSubscribe { showLoading(R.string.prepare_data) }
                    .subscribeOn(CustomSchedulers.getMainThreadScheduler())
                    .subscribe(
                        {
                            dismissLoading()
                            // An empty path means no image was produced, so the share is dropped
                            // and a data error toast is shown instead.
                            if (!TextUtils.isEmpty(it))
                                function.invoke(it)
                            else
                                ToastUtil.showResource(R.string.data_error)
                        },
                        {
                            it.printStackTrace()
                            dismissLoading()
                            ToastUtil.showResource(R.string.data_error)
                        }
                    )
            }
        }
    }

    private fun checkPermission(function: () -> Unit) {
        // function runs only when every requested permission is granted. A denial shows a long tip
        // toast and the pending share is abandoned.
        EZPermission.permissions(Permission(*Permission.STORAGE)).apply(this, object : PermissionCallback {
            override fun onAllPermissionsGranted() {
                function.invoke()
            }

            override fun onPermissionDenied(deniedPermission: Permission?, isNoLongerPrompted: Boolean) {
                ToastUtil.showResourceWithDuration(R.string.storage_permission_tip, Toast.LENGTH_LONG)
            }
        })
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // result of a share through the Tencent SDK
        if (requestCode == 10103) {
            Tencent.onActivityResultData(requestCode, resultCode, data, qqListener)
        } else {
            // shareHandler is null until the first Weibo share, so other results are ignored until
            // then.
            shareHandler?.doResultIntent(data, object : WbShareCallback {
                override fun onWbShareFail() {
                    ToastUtil.showResource(R.string.share_failed)
                }

                override fun onWbShareCancel() {
                    ToastUtil.showResource(R.string.share_cancel)
                }

                override fun onWbShareSuccess() {
                    ToastUtil.showResource(R.string.share_success)
                }
            })
        }
    }

    /**
     * One listener instance serves both sending and receiving QQ shares, so results reach the same
     * object that started the share.
     */
    private val qqListener = QQManager.BaseUiListener()

    @Subscribe
    fun onEvent(event: WXResultEvent) {
        // Only shares tagged from this page are handled, because other screens' WeChat results
        // arrive on the same bus. Code 0 counts as success and any other code as failure.
        if ("invite" == event.params["from"]) {
            if (event.code == 0) {
                ToastUtil.showResource(R.string.share_success)
            } else {
                ToastUtil.showResource(R.string.share_failed)
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Unregistering stops event delivery to a destroyed activity.
        EventBusHelper.unregisterEvent(this)
        immersionBar?.destroy()
        shareHandler = null
    }

    private fun loadHomeData() {
        // When offline, the toast and the error state are posted 200 ms later. The error page
        // (state 1) is shown only if nothing has loaded yet, so a failed refresh keeps the
        // existing content.
        if (!NetworkUtil.isNetworkAvailable(this)) {
            recyclerView.postDelayed({
                ToastUtil.showResource(R.string.error_network)
                if (invitation == null) {
                    setTitleAlpha(1f)
                    errorView.state = ErrorView.STATE_ERROR
                    scrollableLayout.visibility = View.INVISIBLE
                }
            }, 200)
            return
        }
        // On the first load the page shows error-view state 2 and hides the content. A refresh
        // with data already present keeps the content visible and the error view in state 0.
        if (invitation == null) {
            setTitleAlpha(1f)
            errorView.state = ErrorView.STATE_LOADING
            scrollableLayout.visibility = View.INVISIBLE
        } else {
            errorView.state = ErrorView.STATE_HIDE
            scrollableLayout.visibility = View.VISIBLE
        }
        // Success always replaces invitation and refills both lists. Failure shows the retry state
        // only when there is no earlier data, and it always reports the error code.
        FinanceApiService.api.invitationHome()
            .compose(RxUtil.ioToMainTransformer())
            .subscribe(
                HttpResultSubscriber<InvitationHomeResponse>(onSuccess = {
                    invitation = it
                    updateContent()
                }, onFailed = {
                    if (invitation == null) {
                        errorView.state = ErrorView.STATE_ERROR
                        scrollableLayout.visibility = View.INVISIBLE
                        setTitleAlpha(1f)
                    }
                    ErrorCode.showErrorToast(it.errorCode)
                })
            )
    }

    /**
     * Both adapters share this listener, so reaching the end of either list requests the next page
     * of the list shown for the current tab when online.
     */
    override fun onLoadMore() {
        if (!isNetworkAvailable()) {
            return
        }
        if (tabIndex == 0) {
            loadInvitationList(2)
        } else {
            loadInvitationList(1)
        }
    }

    private fun loadInvitationList(tab: Int) {
        // Tab 2 reads the rules cursor and tab 1 the invitations cursor, matching the tab argument
        // sent to invitationList.
        val cursor = if (tab == 2) {
            invitation!!.rulesNextCursor
        } else {
            invitation!!.invitationsNextCursor
        }
        // A cursor of "0" means there are no more pages, the same test updateContent uses for
        // setHasMore, so no request is sent.
        if (cursor == "0") {
            if (tab == 2) {
                rulesAdapter.setHasMore(false)
                rulesAdapter.finishLoadMore()
            } else {
                usersAdapter.setHasMore(false)
                usersAdapter.finishLoadMore()
            }
            return
        }
        FinanceApiService.api.invitationList(tab, cursor)
            .compose(RxUtil.ioToMainTransformer())
            .subscribe(
                HttpResultSubscriber<InvitationListResponse>(onSuccess = {
                    if (tab == 2) {
                        rulesAdapter.finishLoadMore()
                        if (it != null) {
                            // Stores the returned cursor so the next load-more continues from
                            // here. New items are appended to the existing ones.
                            invitation!!.rulesNextCursor = it.nextCursor!!
                            rulesAdapter.addData(it.list!!)
                            rulesAdapter.finishLoadMore()
                            rulesAdapter.setHasMore(it.hasMore())
                        }
                    } else {
                        usersAdapter.finishLoadMore()
                        if (it != null) {
                            invitation!!.invitationsNextCursor = it.nextCursor!!
                            usersAdapter.addData(it.list!!)
                            usersAdapter.finishLoadMore()
                            usersAdapter.setHasMore(it.hasMore())
                        }
                    }
                }, onFailed = {
                    if (tab == 2) {
                        rulesAdapter.finishLoadMore()
                        if (tabIndex == 0) {
                            ErrorCode.showErrorToast(it.errorCode)
                        }
                    } else {
                        usersAdapter.finishLoadMore()
                        if (tabIndex == 1) {
                            ErrorCode.showErrorToast(it.errorCode)
                        }
                    }
                })
            )
    }

    /**
     * Returns false when offline and, 200 ms later, shows the network toast and updates the
     * footers of both adapters, since either one may be loading.
     */
    private fun isNetworkAvailable(): Boolean {
        val isNetworkAvailable = NetworkUtil.isNetworkAvailable(this)
        if (!isNetworkAvailable) {
            recyclerView.postDelayed({
                ToastUtil.showResource(R.string.error_network)
                rulesAdapter.finishLoadMore()
                usersAdapter.finishLoadMore()
            }, 200)
        }
        return isNetworkAvailable
    }

    /**
     * Requires invitation and its tips to be non-null, so it is called only from updateContent.
     * hasMore starts false and is corrected right after by updateContent.
     */
    private fun initRulesAdapter() {
        rulesAdapter = object : BaseRecyclerCommonAdapter<Invitation>(recyclerView) {
            override fun createItem(type: Any?): Item<Invitation> {
                return RuleItem()
            }
        }
        val header = RuleHeader()
        header.tipView.setText(invitation!!.tips!!)
        rulesAdapter.addHeaderView(header.view)
        rulesAdapter.setOnLoadMoreListener(this)
        rulesAdapter.setHasMore(false)
    }

    private fun initUsersAdapter() {
        usersAdapter = object : BaseRecyclerCommonAdapter<Invitation>(recyclerView) {
            override fun createItem(type: Any?): Item<Invitation> {
                return UserItem()
            }
        }
        // The header is kept in a field so the tab handlers and updateContent can hide it when the
        // list is empty.
        userHeaderView = UserHeader()
        usersAdapter.addHeaderView(userHeaderView.view)
        usersAdapter.setOnLoadMoreListener(this)
        usersAdapter.setHasMore(false)
    }

    /**
     * The null branch shows the retry state. Otherwise it shows the code, builds the adapters on
     * the first call, and then refills both lists on every call.
     */
    private fun updateContent() {
        if (invitation == null) {
            errorView.state = ErrorView.STATE_ERROR
            scrollableLayout.visibility = View.INVISIBLE
            setTitleAlpha(1f)
        } else {
            setTitleAlpha(0f)
            errorView.state = ErrorView.STATE_HIDE
            scrollableLayout.visibility = View.VISIBLE
            inviteCode.text = invitation!!.code!!
            if (!adaptersInitialized) {
                initRulesAdapter()
                initUsersAdapter()
                adaptersInitialized = true
            }
            rulesAdapter.setData(invitation!!.rules)
            // For example, rulesNextCursor "0" gives hasMore false, while any other cursor lets
            // load-more fetch further pages.
            rulesAdapter.setHasMore(invitation!!.rulesNextCursor != "0")
            usersAdapter.setData(invitation!!.invitations)
            usersAdapter.setHasMore(invitation!!.invitationsNextCursor != "0")
            // Removing the footer first keeps repeated refreshes from adding a second empty
            // footer.
            usersAdapter.removeFooterView(userEmptyView.view)
            if (usersAdapter.data.isEmpty()) {
                // An empty users list never pages and shows the empty footer instead of a
                // load-more row.
                usersAdapter.setHasMore(false)
                usersAdapter.addFooterView(userEmptyView.view)
            }
            if (tabIndex == 0) {
                recyclerView.adapter = rulesAdapter
            } else {
                recyclerView.adapter = usersAdapter
                if (usersAdapter.data.isEmpty()) {
                    userHeaderView.view.visibility = View.INVISIBLE
                    recyclerView.setBackgroundColor(resColor(R.color.background1))
                } else {
                    userHeaderView.view.visibility = View.VISIBLE
                    recyclerView.setBackgroundColor(resColor(R.color.transparent))
                }
            }
            // Scrolling is enabled only from here, so the page cannot scroll before the first data
            // has loaded.
            scrollableLayout.setEnable(true)
        }
    }

    /**
     * Fades the title bar background and title text together. It does nothing when there is no
     * title bar.
     */
    private fun setTitleAlpha(value: Float) {
        titleBar?.backgroundView?.alpha = value
        titleBar?.titleView?.alpha = value
    }

    /**
     * Rules header, which shows the tips text from the home response above the rule rows.
     */
    inner class RuleHeader {
        val view: View = UIHelper.inflate(this@InviteActivity, R.layout.vw_invite_rule_header)
        val tipView: TipView = view.findViewById(R.id.tips)
    }

    /**
     * Row for one reward rule. Its views are looked up once in bindView and filled on every
     * bindData.
     */
    inner class RuleItem : Item<Invitation> {
        private lateinit var day: TextView
        private lateinit var coin: TextView
        private lateinit var rootView: LinearLayout

        override fun getLayoutResId(): Int {
            return R.layout.item_invitation_rule
        }

        override fun bindView(root: View) {
            day = root.findViewById(R.id.day)
            coin = root.findViewById(R.id.coin)
            rootView = root.findViewById(R.id.root)
        }

        override fun bindData(data: Invitation, position: Int) {
            bindRule(data, position)
        }

        fun bindRule(model: Invitation, position: Int) {
            day.text = getString(R.string.invite_day, model.day)
            coin.text = getString(R.string.invite_coin, model.coin)
            // Alternates row colours. For example, position 3 gets background1 and position 4 gets
            // white.
            if (position % 2 == 1) {
                rootView.setBackgroundColor(resColor(R.color.background1))
            } else {
                rootView.setBackgroundColor(resColor(R.color.white))
            }
        }
    }

    inner class UserHeader {
        val view: View = UIHelper.inflate(this@InviteActivity, R.layout.vw_invite_user_header)
    }

    /**
     * Row for one invited user. It repeats the rule row's day, coin and striping, and adds the
     * user's nickname.
     */
    inner class UserItem : Item<Invitation> {
        private lateinit var name: TextView
        private lateinit var day: TextView
        private lateinit var coin: TextView
        private lateinit var rootView: LinearLayout

        override fun getLayoutResId(): Int {
            return R.layout.item_invitation_user
        }

        override fun bindView(root: View) {
            name = root.findViewById(R.id.name)
            day = root.findViewById(R.id.day)
            coin = root.findViewById(R.id.coin)
            rootView = root.findViewById(R.id.root)
        }

        override fun bindData(data: Invitation, position: Int) {
            bindUser(data, position)
        }

        fun bindUser(model: Invitation, position: Int) {
            day.text = getString(R.string.invite_day, model.day)
            coin.text = getString(R.string.invite_coin, model.coin)
            // Requires each invited entry to carry a user, since the nickname is read with !!.
            name.text = model.user!!.nickname
            if (position % 2 == 1) {
                rootView.setBackgroundColor(resColor(R.color.background1))
            } else {
                rootView.setBackgroundColor(resColor(R.color.white))
            }
        }
    }

    /**
     * Empty-state view that updateContent adds as a footer when no users have been invited.
     */
    inner class UserEmptyFooter {
        val view: View = UIHelper.inflate(this@InviteActivity, R.layout.vw_invite_user_empty)
    }

    /**
     * Copies the loaded code as plain text with no clip label, so it relies on invitation having
     * loaded.
     */
    private fun copyInviteCode() {
        val cmb = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        cmb.setPrimaryClip(ClipData.newPlainText(null, invitation!!.code))
        ToastUtil.showResource(R.string.invite_copy_success)
        ActionTracker.trackEvent(pageName, "112")
    }

    /**
     * Page name attached to every tracker event sent from this screen.
     */
    override fun getPageName(): String {
        return "1035"
    }

    companion object
}
