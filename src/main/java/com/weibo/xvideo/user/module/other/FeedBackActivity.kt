/*
 * Collects free-text feedback of at most MAX_INPUT characters and posts it with a device
 * description. The activity watches its own input through TextWatcher. afterTextChanged cuts
 * over-long text, updates the remaining-character counter and enables the send button only while
 * there is text. The button, and the IME send action while it is enabled, call commitFeedback. It checks the
 * network, shows loading and subscribes. On success it closes the screen after a delay; on failure
 * it shows a toast unless the error code is silent. The contact line holds a colored, clickable
 * span that tries to join a QQ group.
 */
package com.weibo.xvideo.user.module.other

import android.os.Build
import android.os.Bundle
import android.text.Editable
import android.text.Spannable
import android.text.SpannableString
import android.text.TextUtils
import android.text.TextWatcher
import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.weibo.cd.base.BaseActivity
import com.weibo.cd.base.network.request.RxUtil
import com.weibo.cd.base.util.InputMethodUtil
import com.weibo.cd.base.util.NetworkUtil
import com.weibo.cd.base.view.CustomMovementMethod
import com.weibo.cd.base.view.toast.ToastUtil
import com.weibo.xvideo.common.net.ErrorCode
import com.weibo.xvideo.common.net.ResultSubscriber
import com.weibo.xvideo.extend.bindView
import com.weibo.xvideo.extend.throttleClick
import com.weibo.xvideo.module.manager.ApiService
import com.weibo.xvideo.module.share.QQManager
import com.weibo.xvideo.user.R

class FeedBackActivity : BaseActivity(), TextWatcher {
    private val feedbackInput by bindView<EditText>(R.id.feedback_input)
    private val feedbackTextCounter by bindView<TextView>(R.id.text_counter)
    private val feedbackContact by bindView<TextView>(R.id.feedback_contact)
    private val feedbackCommit by bindView<ImageView>(R.id.feedback_commit)

    companion object {
        // afterTextChanged enforces this cap by truncation, and the counter shows what is left of
        // it.
        private const val MAX_INPUT = 300
        private const val QQ_KEY = "ZyC9MFbJOpFS9vt1T91DjZiuQVBqRsRk"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_feedback)
        initView()
    }

    override fun createTitleBar(): BaseActivity.TitleBar {
        val builder = TitleBarBuilder()
        return builder.build(this)
    }

    private fun initView() {
        setTitle(R.string.feedback_title)
        feedbackInput.let {
            it.requestFocusFromTouch()
            it.isLongClickable = false
            it.imeOptions = EditorInfo.IME_ACTION_SEND
            it.addTextChangedListener(this)
            // The IME send action submits from the keyboard while the send button is enabled.
            it.setOnEditorActionListener { v, actionId, event ->
                if (actionId == EditorInfo.IME_ACTION_SEND) {
                    if (feedbackCommit.isEnabled) commitFeedback()
                    return@setOnEditorActionListener true
                }
                // Other actions return false, so their default handling still runs.
                return@setOnEditorActionListener false
            }
        }
        // The input starts empty, so the counter shows the full allowance.
        feedbackTextCounter.text = getString(R.string.feedback_num_format, MAX_INPUT.toString())
        val spanText = SpannableString(getString(R.string.feedback_contact))
        // The offsets are character positions in the feedback_contact text. The color covers 5 to
        // 20, and the clickable range 11 to 20 lies inside it. The text must be at least 20
        // characters long, or setSpan throws.
        spanText.setSpan(ForegroundColorSpan(ContextCompat.getColor(this, R.color.common_color)), 5, 20, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        spanText.setSpan(object : ClickableSpan() {
            override fun onClick(widget: View) {
                // If the join-group link cannot be opened, the user gets the no-QQ-app toast.
                if (!QQManager.openQqScanner(this@FeedBackActivity, QQ_KEY)) {
                    ToastUtil.showResource(R.string.no_qq_app)
                }
            }
        }, 11, 20, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        feedbackContact.text = spanText
        // The custom movement method is set so the clickable span receives taps.
        feedbackContact.movementMethod = CustomMovementMethod.getInstance()
        // The button stays disabled until afterTextChanged sees non-empty text.
        feedbackCommit.isEnabled = false
        feedbackCommit.throttleClick {
            commitFeedback()
        }
    }

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

    override fun afterTextChanged(s: Editable?) {
        if (s == null) {
            return
        }
        val input = s.toString()
        if (TextUtils.isEmpty(input)) {
            feedbackTextCounter.text = getString(R.string.feedback_num_format, MAX_INPUT.toString())
            feedbackCommit.isEnabled = false
            return
        }
        feedbackCommit.isEnabled = true
        var length = input.length
        // Example: pasting 305 characters calls setText with the first 300. That runs
        // afterTextChanged again, where the length is exactly 300, so nothing more is cut. The
        // cursor moves to the end and the counter shows 0.
        if (length > MAX_INPUT) {
            feedbackInput.setText(input.substring(0, MAX_INPUT))
            feedbackInput.setSelection(MAX_INPUT)
            length = MAX_INPUT
        }
        feedbackTextCounter.text = getString(R.string.feedback_num_format,
                (MAX_INPUT - length).toString())
    }

    private fun commitFeedback() {
        // The keyboard is hidden first, even when sending stops because there is no network.
        InputMethodUtil.hideKeyboard(this)
        if (!NetworkUtil.isNetworkAvailable(this)) {
            ToastUtil.showResource(R.string.error_network)
            return
        }
        showLoading(R.string.send_feedback)
        // The second argument is the manufacturer, model and OS release, joined by single spaces.
        ApiService.api
                .feedBack(feedbackInput.text.toString(), "${Build.MANUFACTURER} ${Build.MODEL} ${Build.VERSION.RELEASE}")
                .compose(RxUtil.ioToMainTransformer())
                .subscribe(ResultSubscriber(this, {
                    dismissLoading()
                    ToastUtil.showResource(R.string.feedback_success)
                    InputMethodUtil.hideKeyboard(this)
                    // Leaving is posted on the input view 300 ms later instead of running at once.
                    feedbackInput.postDelayed({ onBackPressed() }, 300)
                }, {
                    dismissLoading()
                    // Loading is always dismissed; codes that already showed their own toast skip the failure toast.
                    if (!ErrorCode.showErrorToast(it.errorCode)) ToastUtil.showResource(R.string.feedback_fail)
                }))
    }

    override fun onPause() {
        super.onPause()
        // The keyboard is hidden whenever the screen pauses.
        InputMethodUtil.hideKeyboard(this)
    }

    override fun getPageName(): String {
        return "1028"
    }
}
