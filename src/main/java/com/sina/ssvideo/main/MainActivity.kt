/*
 * Hosts the app's main screen: a pager of feature fragments fetched through ARouter, kept in step
 * with a bottom navigation bar. Tapping a tab moves the pager and restyles the bar. Pager changes,
 * including those from the intent's tab extra, set the bar's selection back, so both listeners
 * must map the same ids to the same positions. The finance page exists only when the bonus config
 * is on, which moves the user page from index 2 to 3. userTabIndex records that shift, and every
 * position lookup depends on it.
 */
package com.sina.ssvideo.main

import android.content.Intent
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.view.KeyEvent
import android.view.MenuItem
import android.view.View

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import androidx.viewpager.widget.ViewPager

import com.alibaba.android.arouter.facade.annotation.Route
import com.alibaba.android.arouter.launcher.ARouter
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.gyf.barlibrary.ImmersionBar
import com.sina.ssvideo.R
import com.weibo.cd.base.BaseActivity
import com.weibo.cd.base.util.EventBusHelper
import com.weibo.cd.base.util.Logger
import com.weibo.cd.base.view.BottomNavigationViewHelper
import com.weibo.cd.base.view.ScrollableViewPager
import com.weibo.cd.base.view.toast.ToastUtil
import com.weibo.xvideo.api.FinanceServiceHelper
import com.weibo.xvideo.common.tracker.ActionTracker
import com.weibo.xvideo.data.constant.mute
import com.weibo.xvideo.data.event.ClickTabEvent
import com.weibo.xvideo.data.event.VideoMuteEvent
import com.weibo.xvideo.extend.bindView
import com.weibo.xvideo.module.config.ConfigManager
import com.weibo.xvideo.module.login.LoginManager
import com.weibo.xvideo.util.scaleAnimate

@Route(path = "/app/main")
class MainActivity : BaseActivity() {

    private lateinit var pagerAdapter: SectionsPagerAdapter

    /**
     * Pager position of the user page: 3 when the finance page sits before it, otherwise 2; set in
     * onCreate before any listener or selectTabFromIntent reads it.
     */
    private var userTabIndex = 2

    private var immersionBar: ImmersionBar? = null

    private val navigation: BottomNavigationView by bindView(R.id.navigation)

    private val viewPager: ScrollableViewPager by bindView(R.id.pager)

    /**
     * Pages in pager order (video, story, optional finance, user); the adapter reads this list
     * directly, so it must be filled before the adapter is attached.
     */
    private val fragments: ArrayList<Fragment> = arrayListOf()

    /**
     * Time in ms of the last back press that only showed the exit hint; zero means there has been
     * none yet.
     */
    private var lastBackPressTime: Long = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        immersionBar = ImmersionBar.with(this)
        // Below API 23 the chain gets an extra 0.2f argument; the same split is applied again
        // whenever the home tab is selected.
        if (Build.VERSION.SDK_INT < 23) {
            immersionBar?.statusBarColor(R.color.transparent)?.statusBarDarkFont(true, 0.2f)?.init()
        } else {
            immersionBar?.statusBarColor(R.color.transparent)?.statusBarDarkFont(true)?.init()
        }

        // The order of these adds fixes the pager positions, and each cast assumes the route
        // resolves to a Fragment.
        fragments.add(ARouter.getInstance().build("/video/main").navigation() as Fragment)
        fragments.add(ARouter.getInstance().build("/story/main")
                .withBoolean("support_fast_comment", false).navigation() as Fragment)
        if (ConfigManager.isBonusEnabled()) {
            fragments.add(ARouter.getInstance().build("/finance/main").navigation() as Fragment)
            userTabIndex = 3
        } else {
            // Removing the menu item keeps bar and pager in step: with only three pages, the user
            // page moves to index 2.
            navigation.menu.removeItem(R.id.navigation_finance)
            userTabIndex = 2
        }

        fragments.add(ARouter.getInstance().build("/user/main").navigation() as Fragment)

        navigation.setOnNavigationItemSelectedListener(object : BottomNavigationView.OnNavigationItemSelectedListener {
            override fun onNavigationItemSelected(item: MenuItem): Boolean {

                // Finds the tapped item's view by its menu id and plays the scale animation with
                // an empty completion block.
                val view = navigation.findViewById<View>(item.itemId)
                scaleAnimate(view) {

                }
                // Returning true lets the bar mark the item as selected; unknown ids return false
                // and leave the selection unchanged.
                when (item.itemId) {

                    R.id.navigation_home -> {
                        viewPager.currentItem = 0
                        if (Build.VERSION.SDK_INT < 23) {
                            immersionBar?.statusBarDarkFont(true, 0.2f)?.init()
                        } else {
                            immersionBar?.statusBarDarkFont(true)?.init()
                        }
                        navigation.setBackgroundColor(Color.WHITE)
                        navigation.setItemTextAppearanceActive(R.style.ItemTextAppearanceActive)
                        navigation.setItemTextAppearanceInactive(R.style.ItemTextAppearanceInactive)
                        return true

                    }
                    // This page uses a transparent bar and the alternate text styles, so every
                    // other branch must restore white and the default styles.
                    R.id.navigation_short_video -> {
                        viewPager.currentItem = 1
                        immersionBar?.statusBarDarkFont(false)?.init()
                        navigation.setBackgroundColor(Color.TRANSPARENT)
                        navigation.setItemTextAppearanceActive(R.style.ItemTextAppearanceActive2)
                        navigation.setItemTextAppearanceInactive(R.style.ItemTextAppearanceInactive2)
                        return true

                    }
                    // Reachable only when the bonus config is on, since the item is removed
                    // otherwise.
                    R.id.navigation_finance -> {
                        viewPager.currentItem = 2
                        immersionBar?.statusBarDarkFont(false)?.init()
                        navigation.setBackgroundColor(Color.WHITE)
                        navigation.setItemTextAppearanceActive(R.style.ItemTextAppearanceActive)
                        navigation.setItemTextAppearanceInactive(R.style.ItemTextAppearanceInactive)
                        return true

                    }
                    // Uses userTabIndex instead of a constant because the user page sits at 2 or
                    // 3.
                    R.id.navigation_user -> {
                        viewPager.currentItem = userTabIndex
                        immersionBar?.statusBarDarkFont(false)?.init()
                        navigation.setBackgroundColor(Color.WHITE)
                        navigation.setItemTextAppearanceActive(R.style.ItemTextAppearanceActive)
                        navigation.setItemTextAppearanceInactive(R.style.ItemTextAppearanceInactive)
                        return true

                    }
                }
                return false
            }
        })
        navigation.setOnNavigationItemReselectedListener(object : BottomNavigationView.OnNavigationItemReselectedListener {
            override fun onNavigationItemReselected(item: MenuItem) {

                val view = navigation.findViewById<View>(item.itemId)
                scaleAnimate(view) {

                }
                // Reselecting a tab posts its page index as a ClickTabEvent; reselecting the user
                // tab posts nothing.
                when (item.itemId) {

                    R.id.navigation_home -> {
                        EventBusHelper.postEvent(ClickTabEvent(0))
                    }
                    R.id.navigation_short_video -> {
                        EventBusHelper.postEvent(ClickTabEvent(1))
                    }
                    R.id.navigation_finance -> {
                        EventBusHelper.postEvent(ClickTabEvent(2))
                    }
                }
            }
        })
        // A null tint list keeps the menu icons' own colors.
        navigation.itemIconTintList = null
        BottomNavigationViewHelper.disableShifting(navigation)

        pagerAdapter = SectionsPagerAdapter(supportFragmentManager)
        viewPager.adapter = pagerAdapter
        // Keeps every page alive: four pages give a limit of 3, three pages give 2.
        viewPager.offscreenPageLimit = fragments.size - 1
        // Swiping is off, so page changes come only from the bar or from selectTabFromIntent.
        viewPager.setScrollable(false)
        viewPager.addOnPageChangeListener(object : ViewPager.SimpleOnPageChangeListener() {

            override fun onPageSelected(position: Int) {

                // Example with bonus off: the pages are video, story and user, and userTabIndex is
                // 2, so position 2 fails the finance test and selects the user item.
                if (position == 0) {
                    navigation.selectedItemId = R.id.navigation_home

                } else if (position == 1) {
                    navigation.selectedItemId = R.id.navigation_short_video

                } else if (position == 2 && userTabIndex != 2) {
                    navigation.selectedItemId = R.id.navigation_finance

                } else if (position == userTabIndex) {
                    navigation.selectedItemId = R.id.navigation_user

                }
            }
        })

        //根据 intent 的 tab 参数切换页面
        selectTabFromIntent()

        // Sign-in handling runs only with the bonus config on; login state picks between checking
        // the sign-in and showing the logged-out sign dialog, and nothing runs if the service is
        // null.
        val isLogin = LoginManager.isLoggedIn()
        if (ConfigManager.isBonusEnabled()) {
            if (isLogin) {
                //已登录，验证签到
                FinanceServiceHelper.instanceLazy.service?.checkSign(this)
            } else {
                //未登录提示签到
                FinanceServiceHelper.instanceLazy.service?.showUnloginSignDialog(this)
            }
        }
        // Logs a launch event whose login field is yes or no.
        ActionTracker.trackEvent("1026", "100", mapOf("login" to if (isLogin) "yes" else "no"))
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // selectTabFromIntent reads the activity's intent, so without setIntent it would still see
        // the launching one.
        setIntent(intent)
        selectTabFromIntent()
    }

    private fun selectTabFromIntent() {
        // Null or unknown tab values leave the current page; bonus is ignored when the finance
        // page was not added, because index 2 would then be the user page.
        val tab = intent.getStringExtra("tab")
        if (tab != null) {
            when (tab) {
                "video" -> viewPager.currentItem = 0
                "story" -> viewPager.currentItem = 1
                "bonus" -> if (ConfigManager.isBonusEnabled()) {
                    viewPager.currentItem = 2
                }
                "user" -> viewPager.currentItem = userTabIndex
            }
        }
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        return when (keyCode) {
            KeyEvent.KEYCODE_VOLUME_UP -> {
                // Volume-up on the video or story page unmutes and broadcasts VideoMuteEvent;
                // either way the key is still passed on to super.
                if (isResumed && (viewPager.currentItem == 1 || viewPager.currentItem == 0)) {
                    mute = false
                    EventBusHelper.postEvent(VideoMuteEvent())
                }
                super.onKeyDown(keyCode, event)
            }
            else -> super.onKeyDown(keyCode, event)
        }
    }

    /**
     * Serves pages straight from the activity's fragments list, which it shares as an inner class,
     * so the count follows that list.
     */
    inner class SectionsPagerAdapter(fm: FragmentManager) : FragmentPagerAdapter(fm) {

        override fun getItem(position: Int): Fragment {
            return fragments[position]
        }

        override fun getCount(): Int {
            return fragments.size
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Any throwable from the teardown call is only logged, so destruction goes on.
        try {
            immersionBar?.destroy()
        } catch (e: Throwable) {
            Logger.warn(e)
        }
    }

    override fun onBackPressed() {
        val now = System.currentTimeMillis()
        // A second press within 2000 ms exits; otherwise the time is stored and the hint shown.
        // Presses at t and t+1500 exit, while at t and t+2500 the second only shows the hint
        // again.
        if (now - lastBackPressTime < 2000) {
            super.onBackPressed()
        } else {
            lastBackPressTime = now
            ToastUtil.showResource(R.string.exit_tips)
        }
    }

    companion object {

    }
}
