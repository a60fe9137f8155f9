/*
 * Drives WebViewActivity under Robolectric. It opens the activity with an Intent carrying url,
 * title and gohome extras. Robolectric's WebView renders nothing, so the test calls the WebView's
 * chrome and view clients by hand. Page HTML is fetched from the stub server set up by
 * Starts.prepare in setUp, so the title and the app link come from what that server serves. The
 * tests cover progress and title updates, link routing, back navigation through history and then
 * home, and refusing an empty url.
 */
package com.sina.ssvideo.main

import android.content.Intent
import android.net.Uri
import android.view.View
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.ProgressBar
import android.widget.TextView
import com.sina.ssvideo.R
import com.sina.ssvideo.Starts
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.net.URL

@RunWith(RobolectricTestRunner::class)
class WebViewActivityTest {

    /**
     * JUnit runs this after every test, whether it passed or failed.
     */
    @After
    fun tearDown() = dropAddedRoutes()

    /**
     * A getter rather than a stored value, so the address is read from Starts.server only when
     * used, after setUp has run Starts.prepare.
     */
    private val pageUrl get() = Starts.server.baseUrl() + "files/page.html"

    @Before
    fun setUp() = Starts.prepare()

    /**
     * setup() takes the activity through create, start and resume, so views are inflated and
     * loadUrl has run before a test looks at them. url may be null, and gohome defaults to false.
     */
    private fun open(url: String?, goHome: Boolean = false) = Robolectric.buildActivity(WebViewActivity::class.java,
            Intent().putExtra("url", url).putExtra("title", "Help").putExtra("gohome", goHome)).setup().get()

    /**
     * A main-frame GET with a user gesture and no headers, which is enough to hand to
     * shouldOverrideUrlLoading.
     */
    private fun request(url: String) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    @Test
    fun loadsAStubPageAndOpensItsAppLink() {
        val web = open(pageUrl)
        val view = web.findViewById<WebView>(R.id.web_view)
        val progress = web.findViewById<ProgressBar>(R.id.web_progress)
        val title = web.findViewById<TextView>(R.id.toolbar_text)
        // The shadow records the last URL given to loadUrl, showing the extra was loaded as
        // passed.
        assertEquals(pageUrl, shadowOf(view).lastLoadedUrl)
        assertEquals("Help", title.text.toString())

        // Robolectric's WebView renders nothing: its clients are given the page the server sent
        val html = URL(pageUrl).readText()
        val chrome = shadowOf(view).webChromeClient
        // A reported progress of 40 is written straight into the progress bar.
        chrome.onProgressChanged(view, 40)
        assertEquals(40, progress.progress)
        // The served page's title element is handed over as the engine would report it, and it
        // replaces the toolbar text set from the extra.
        chrome.onReceivedTitle(view, Regex("<title>(.*)</title>").find(html)!!.groupValues[1])
        // At 100 the bar is expected to be hidden.
        chrome.onProgressChanged(view, 100)
        assertEquals("page", title.text.toString())
        assertEquals(View.GONE, progress.visibility)

        // the app link inside the page goes to Scheme, which opens the video detail
        val link = Regex("href=\"(ssvideo:[^\"]+)\"").find(html)!!.groupValues[1]
        // The class registered for the detail route; its name is compared with the started
        // activity's component below.
        val detail = destination("/video/detail")
        // true means the activity handled the link itself instead of letting the WebView load it.
        assertTrue(shadowOf(view).webViewClient.shouldOverrideUrlLoading(view, request(link)))
        shadowOf(web).nextStartedActivity.let {
            assertEquals(detail.name, it.component?.className)
            // The number after lid= in the link must arrive as a long extra; 0 is only the default
            // used when the extra is missing.
            assertEquals(link.substringAfter("lid=").toLong(), it.getLongExtra("lid", 0))
        }
        // a Weibo link without the Weibo app: its toast
        assertTrue(shadowOf(view).webViewClient.shouldOverrideUrlLoading(view, request("sinaweibo://detail?mblogid=1")))
        // The toast has a custom view, so its text is read from toast_text.
        assertEquals(web.getString(R.string.un_install_weibo), ShadowToast.getLatestToast().view!!.findViewById<TextView>(R.id.toast_text).text)
    }

    @Test
    fun backGoesThroughHistoryThenHome() {
        // goHome is true, so finishing is expected to start MainActivity.
        val web = open(pageUrl, goHome = true)
        val view = web.findViewById<WebView>(R.id.web_view)
        // Two history entries, so the first back press can go back once.
        shadowOf(view).pushEntryToHistory(pageUrl)
        shadowOf(view).pushEntryToHistory(Starts.server.baseUrl() + "files/next.html")

        web.onBackPressed()
        assertEquals(1, shadowOf(view).goBackInvocations)
        assertFalse(web.isFinishing)
        // After one goBack the shadow's history sits at its first entry, so this press finishes
        // the activity instead.
        web.onBackPressed()
        assertTrue(web.isFinishing)
        assertEquals(MainActivity::class.java.name, shadowOf(web).nextStartedActivity.component?.className)
    }

    @Test
    fun emptyUrlIsRefusedWithAToast() {
        // An empty url finishes the activity during setup and shows exactly one toast.
        val web = open("")
        assertTrue(web.isFinishing)
        assertEquals(1, ShadowToast.shownToastCount())
    }
}
