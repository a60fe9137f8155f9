/*
 * Runs a sign-in screen that takes a phone number and an SMS code. Text changes in the two input
 * rows call updateButtonState, which enables or disables the send-code and login buttons. sendCode
 * starts a 60-second CountDownTimer and then requests a code through captcha. doLogin validates
 * the input and then calls login. The counting flag is shared by the timer callbacks, sendCode,
 * stopCountDown and updateButtonState, so typing never re-enables the send button during a
 * countdown. Every finish posts a LoginEventInner that carries loginSuccess.
 */
package com.weibo.xvideo.module.login

import android.graphics.Color
import android.os.Bundle
import android.os.CountDownTimer
import android.text.Spannable
import android.text.SpannableString
import android.text.TextUtils
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView

import com.alibaba.android.arouter.launcher.ARouter
import com.gyf.barlibrary.ImmersionBar
import com.weibo.cd.base.BaseActivity
import com.weibo.cd.base.util.EventBusHelper
import com.weibo.cd.base.util.InputMethodUtil
import com.weibo.cd.base.util.NetworkUtil
import com.weibo.cd.base.view.CustomMovementMethod
import com.weibo.cd.base.view.toast.ToastUtil
import com.weibo.xvideo.base.R
import com.weibo.xvideo.common.net.ApiException
import com.weibo.xvideo.common.net.ErrorCode
import com.weibo.xvideo.common.net.ResultSubscriber
import com.weibo.xvideo.common.span.BaseClickSpan
import com.weibo.xvideo.common.tracker.ActionTracker
import com.weibo.xvideo.extend.bindView
import com.weibo.xvideo.extend.throttleClick
import com.weibo.xvideo.module.manager.Host
import com.weibo.xvideo.module.manager.captcha2
import com.weibo.xvideo.module.manager.login
import com.weibo.xvideo.module.view.LoginInputItem
import com.weibo.xvideo.util.isPhoneNumber
import com.weibo.xvideo.util.isSixDigitCode

class LoginActivity : BaseActivity() {

    private var immersionBar: ImmersionBar? = null
    private val phoneItem by bindView<LoginInputItem>(R.id.login_phone)
    private val codeItem by bindView<LoginInputItem>(R.id.login_sms)
    private val loginBtn by bindView<ImageView>(R.id.login_btn)
    /**
     * Taken from the input rows in onCreate and null before that, so every use goes through a safe
     * call.
     */
    private var phoneInput: EditText? = null
    private var codeInput: EditText? = null
    private var sendCodeBtn: TextView? = null
    private var countDownTimer: CountDownTimer? = null

    /**
     * True from the start of a code request until the timer finishes or stopCountDown runs. While
     * it is true, updateButtonState leaves the send button alone.
     */
    private var counting = false
    /**
     * Set to true only in the login success callback, and read by finish to report the outcome.
     */
    private var loginSuccess = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)
        immersionBar = ImmersionBar.with(this)
        immersionBar?.statusBarColor(R.color.transparent)?.keyboardEnable(true, 48)?.init()

        val loginCancel: View = findViewById(R.id.login_cancel)
        loginCancel.throttleClick {
            onBackPressed()
        }

        codeItem.showClear(false)
        loginBtn.throttleClick {
            doLogin()
        }
        // Both buttons start disabled, and only updateButtonState enables them once the trimmed
        // inputs pass their checks.
        loginBtn.isEnabled = false
        phoneInput = phoneItem.editText
        codeInput = codeItem.editText
        // If rightView is not a TextView, sendCodeBtn stays null and the send-code action is never
        // wired.
        sendCodeBtn = codeItem.rightView as? TextView
        sendCodeBtn?.isEnabled = false
        sendCodeBtn?.throttleClick {
            sendCode()
        }
        phoneItem.setOnTextChangeListener {
            updateButtonState()
        }
        codeItem.setOnTextChangeListener {
            updateButtonState()
        }

        // 添加点击协议处理
        val tip = getString(R.string.login_tip)
        val clickableText = SpannableString(tip)
        // The ranges into login_tip are fixed, and the end index is exclusive, so 9 until 13
        // covers indices 9 to 12. They must match the resource text, and a tip shorter than 18
        // characters makes setSpan throw.
        val start = 9
        val end = 13
        val color = Color.parseColor("#ff4c4c4c")
        clickableText.setSpan(object : BaseClickSpan(color, true) {
            override fun onClick(widget: View) {
                // Opens the /app/web route with the privacy URL.
                ARouter.getInstance().build("/app/web")
                        .withString("url", Host.privacyUrl)
                        .navigation(this@LoginActivity)
            }
        }, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        val start2 = 14
        val end2 = 18
        clickableText.setSpan(object : BaseClickSpan(color, true) {
            override fun onClick(widget: View) {
                // The second range opens the same route with the protocol URL.
                ARouter.getInstance().build("/app/web")
                        .withString("url", Host.protocolUrl)
                        .navigation(this@LoginActivity)
            }
        }, start2, end2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        val help: TextView = findViewById(R.id.login_help)
        help.text = clickableText
        // Without a movement method the TextView does not pass taps to the click spans.
        help.movementMethod = CustomMovementMethod.getInstance()
    }

    override fun onStart() {
        super.onStart()
        phoneInput?.requestFocus()
        // The keyboard toggle runs 200 ms after the focus request rather than at once.
        phoneInput?.postDelayed({
            InputMethodUtil.toggleKeyboard(phoneInput)
        }, 200)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancels any running countdown, so no ticks reach the views after destruction.
        stopCountDown()
        immersionBar?.keyboardEnable(false)?.destroy()
    }

    override fun onBackPressed() {
        // The keyboard is hidden before super runs, because super finishes the activity.
        InputMethodUtil.hideKeyboard(phoneInput)
        super.onBackPressed()
    }

    override fun finish() {
        super.finish()
        // Posted on every finish, so a back press reports false. loginSuccess must be set before
        // finish is called for a success to be reported.
        EventBusHelper.postEvent(LoginEventInner(loginSuccess))
        overridePendingTransition(0, R.anim.push_bottom_out)
    }

    override fun getPageName(): String {
        return "1026"
    }

    private fun stopCountDown() {
        // cancel stops further ticks but does not call onFinish. onFinish is therefore invoked
        // directly to clear counting, re-enable the send button and show the re-send text.
        countDownTimer?.cancel()
        countDownTimer?.onFinish()
        countDownTimer = null
        counting = false
    }

    private fun updateButtonState() {
        val phone = (phoneInput?.text?.trim() ?: "")
        val code = (codeInput?.text?.trim() ?: "")
        val phoneCheck = isPhoneNumber(phone)
        // During a countdown the send button stays disabled whatever the phone text is.
        if (!counting) {
            sendCodeBtn?.isEnabled = phoneCheck
        }
        // Login needs both the phone check and the code check to pass on the trimmed text.
        loginBtn.isEnabled = phoneCheck && isSixDigitCode(code)
    }

    private fun doLogin() {
        val phone = (phoneInput?.text?.trim() ?: "")
        val smsCode = (codeInput?.text?.trim() ?: "")
        // The checks run in order: empty fields, phone format, code format, then connectivity. The
        // first failure shows its toast, and nothing is sent.
        if (TextUtils.isEmpty(phone) || TextUtils.isEmpty(smsCode)) {
            ToastUtil.showResource(R.string.phone_or_code_null)
            return
        }
        if (!isPhoneNumber(phone)) {
            ToastUtil.showResource(R.string.phone_number_invalid)
            return
        }
        if (!isSixDigitCode(smsCode)) {
            ToastUtil.showResource(R.string.smscode_invalid)
            return
        }
        if (!NetworkUtil.isNetworkAvailable(this)) {
            ToastUtil.showResource(R.string.error_network)
            return
        }
        // The three lambdas show the loading dialog, handle a LoginInfo, and handle an
        // ApiException, in that order.
        login(phone.toString(), smsCode.toString(), {
            showLoading(R.string.logining, true)
        }, { info: LoginInfo ->
            LoginManager.saveLogin(info)
            EventBusHelper.postEvent(LoginEvent("action_login"))
            ActionTracker.trackEvent("1026", "100", mapOf("login" to "yes"))
            dismissLoading()
            // Set before finish so that the LoginEventInner posted there reports success.
            loginSuccess = true
            finish()
        }, { e: ApiException? ->
            dismissLoading()
            // A null exception only dismisses the loading dialog and shows no toast.
            if (e != null) {
                when (e.errorCode) {
                    ErrorCode.INVALID_DATA -> {
                        ToastUtil.showResource(R.string.smscode_invalid)
                    }
                    ErrorCode.INVALID_USER -> {
                        ToastUtil.showResource(R.string.user_invalid)
                    }
                    else -> {
                        // Codes accepted by isHandledError get no toast here.
                        if (!ErrorCode.showErrorToast(e.errorCode)) {
                            ToastUtil.showResource(R.string.login_failed)
                        }
                    }
                }
            }
        })
    }

    private fun sendCode() {
        val phone = (phoneInput?.text?.trim() ?: "")
        if (TextUtils.isEmpty(phone)) {
            ToastUtil.showResource(R.string.input_phone_number_hint)
            return
        }
        if (!isPhoneNumber(phone)) {
            ToastUtil.showResource(R.string.phone_number_invalid)
            return
        }
        if (!NetworkUtil.isNetworkAvailable(this)) {
            ToastUtil.showResource(R.string.error_network)
            return
        }
        // The timer runs 60,000 ms with ticks every 1,000 ms. onTick divides the remaining time by
        // 1000 with integer truncation, so 59,400 ms shows 59.
        countDownTimer = object : CountDownTimer(60 * 1000L, 1000) {
            override fun onTick(millisUntilFinished: Long) {
                counting = true
                sendCodeBtn?.isEnabled = false
                sendCodeBtn?.text = getString(R.string.send_smscode_countdown, millisUntilFinished / 1000)
            }

            override fun onFinish() {
                counting = false
                sendCodeBtn?.isEnabled = true
                sendCodeBtn?.setText(R.string.re_get_smscode)
            }
        }.start()
        // Set at once because the first onTick arrives asynchronously. Otherwise a text change
        // before that tick could re-enable the send button.
        counting = true
        // The countdown is already running before the request result is known. On failure,
        // stopCountDown restores the send button so the user can try again.
        captcha2(phone.toString())
                .subscribe(ResultSubscriber(this, onSuccess = {
                    ToastUtil.showResource(R.string.send_success)
                    phoneInput?.clearFocus()
                    codeInput?.requestFocus()
                }, onFailed = {
                    if (!ErrorCode.showErrorToast(it.errorCode)) {
                        if (it.errorCode == ErrorCode.NO_QUOTA) {
                            ToastUtil.showResource(R.string.sms_no_quota)
                        } else {
                            ToastUtil.showResource(R.string.send_failed)
                        }
                    }
                    stopCountDown()
                }))
    }
}
