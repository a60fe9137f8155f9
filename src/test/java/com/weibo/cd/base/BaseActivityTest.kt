/*
 * Builds a small BaseActivity subclass that sets a title, adds one menu image and supplies a title
 * bar with a shadow. It then checks that BaseActivity puts the bar above the content, records the
 * activity as the application's top activity, and finishes when the bar's navigation view is
 * clicked.
 */
package com.weibo.cd.base

import android.os.Bundle
import android.view.ViewGroup
import android.widget.FrameLayout
import com.sina.ssvideo.Starts
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = BaseApplication::class)
class BaseActivityTest {

    @Before
    fun setUp() = Starts.prepare()

    class TitleActivity : BaseActivity() {
        // lazy because the activity is not yet a usable Context when it is constructed; first
        // touched in onCreate after super.
        val content by lazy { FrameLayout(this) }
        // Exposes the protected titleBar to the test.
        val bar get() = titleBar

        override fun onCreate(savedInstanceState: Bundle?) {
            super.onCreate(savedInstanceState)
            setContentView(content)
            setTitle("我的收藏")
            // Exactly one menu image, which the test counts in menuLayout.
            addToolbarMenuImage(R.drawable.icon_empty)
        }

        // Built with a shadow so that shadowView is present for the assertion.
        override fun createTitleBar(): TitleBar = TitleBarBuilder().setShadow(true).build(this)
    }

    @Test
    fun titleBarShowsTitleAndMenuAboveContentAndGoesBack() {
        val activity = Robolectric.buildActivity(TitleActivity::class.java).setup().get()
        val bar = activity.bar

        assertEquals("我的收藏", bar.titleView.text.toString())
        assertEquals(1, bar.menuLayout.childCount)
        assertNotNull(bar.shadowView)
        val barHeight = activity.resources.getDimensionPixelSize(R.dimen.toolbar_height)
        // The content is pushed below the bar through a top margin equal to the toolbar height.
        assertEquals(barHeight, (activity.content.layoutParams as ViewGroup.MarginLayoutParams).topMargin)
        // @Config makes BaseApplication the application, so its instance is the one that tracks
        // activities.
        assertEquals(activity, BaseApplication.instance.topActivity)

        bar.navigationView.performClick()
        assertTrue(activity.isFinishing)
    }
}
