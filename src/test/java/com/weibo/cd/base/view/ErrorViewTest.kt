/*
 * Steps one ErrorView through its loading, empty, error and hidden states, with a plain View set
 * as its content. At each state it checks which of the two is visible, the progress, the message
 * text and the retry button. A click listener on the ErrorView itself counts retries. The count
 * shows that clicks during loading are ignored and that the retry button forwards to that
 * listener.
 */
package com.weibo.cd.base.view

import android.app.Activity
import android.view.View
import android.widget.TextView
import com.weibo.cd.base.BaseApplication
import com.weibo.cd.base.R
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = BaseApplication::class)
class ErrorViewTest {

    @Test
    fun loadingEmptyErrorAndRetry() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val content = View(activity)
        val errorView = ErrorView(activity)
        // This view is what the states hide and show: gone while loading, visible again after
        // STATE_HIDE.
        errorView.setContentView(content)
        var retries = 0
        // Set on the ErrorView, yet retry.performClick below is also expected to reach it.
        errorView.setOnClickListener { retries++ }
        val text = errorView.findViewById<TextView>(R.id.error_text)
        val retry = errorView.findViewById<View>(R.id.error_retry)

        errorView.setState(ErrorView.STATE_LOADING)
        assertEquals(View.VISIBLE, errorView.visibility)
        assertEquals(View.GONE, content.visibility)
        assertEquals(View.VISIBLE, errorView.findViewById<View>(R.id.error_progress).visibility)
        // A click while loading must not reach the listener, so retries stays 0.
        errorView.performClick()
        assertEquals(0, retries)

        errorView.setState(ErrorView.STATE_EMPTY)
        assertEquals(activity.getString(R.string.empty_text), text.text.toString())
        // The empty state offers nothing to retry, so the button is gone.
        assertEquals(View.GONE, retry.visibility)

        errorView.setState(ErrorView.STATE_ERROR)
        assertEquals(activity.getString(R.string.load_failed), text.text.toString())
        assertEquals(View.VISIBLE, retry.visibility)
        // The only click that counts: retries goes from 0 to 1.
        retry.performClick()
        assertEquals(1, retries)

        errorView.setState(ErrorView.STATE_HIDE)
        assertEquals(View.GONE, errorView.visibility)
        assertEquals(View.VISIBLE, content.visibility)
    }
}
