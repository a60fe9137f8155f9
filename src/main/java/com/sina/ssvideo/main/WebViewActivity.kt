/*
 * Hosts a web page whose url and title come from the launching intent, loads it once the WebView
 * is configured, and finishes at once when the url is empty. The chrome client keeps the title bar
 * and progress bar in step with the page and turns page alerts and location requests into
 * two-button dialogs. The view client sorts each navigated url into the app's own scheme, a second
 * app scheme, a plain web link or a hand-off to the system. Back steps through page history before
 * leaving, and goHome decides whether leaving also opens the main route.
 */
package com.sina.ssvideo.main

import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.net.http.SslError
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.webkit.DownloadListener
import android.webkit.GeolocationPermissions
import android.webkit.JsResult
import android.webkit.SslErrorHandler
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ProgressBar
import android.widget.RelativeLayout

import androidx.core.text.HtmlCompat

import com.alibaba.android.arouter.facade.annotation.Route
import com.alibaba.android.arouter.launcher.ARouter
import com.sina.ssvideo.R
import com.sina.weibo.sdk.utils.LogUtil
import com.weibo.cd.base.BaseActivity
import com.weibo.cd.base.util.Logger
import com.weibo.cd.base.view.dialog.SimpleAlertDialog
import com.weibo.cd.base.view.toast.ToastUtil
import com.weibo.xvideo.common.router.Scheme
import com.weibo.xvideo.data.constant.Build
import com.weibo.xvideo.module.share.WeiboManager

/**
 * 用于H5加载的界面
 */
@Route(path = "/app/web")
class WebViewActivity : BaseActivity() {

    override fun createTitleBar(): TitleBar {
        return TitleBarBuilder().build(this)
    }

    private lateinit var mParentView: RelativeLayout
    private lateinit var mWebView: WebView
    private lateinit var mProgressBar: ProgressBar

    private var url: String? = null
    private var title: String? = null
    private var goHome: Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_webview)
        readIntentExtras(intent)
        initViews()
        loadPage(false)
    }

    private fun readIntentExtras(intent: Intent?) {
        if (intent != null) {
            url = intent.getStringExtra("url")
            title = intent.getStringExtra("title")
            // Any extra type is turned into text first, so a Boolean true or the string "true" in
            // any letter case gives true; a missing or other value gives false.
            goHome = intent.extras?.get("gohome")?.toString()?.toBoolean() == true
        }
    }

    private fun initViews() {
        // Shows the intent title first; page titles received later replace it only when they are
        // non-empty.
        setTitle(title)
        mParentView = findViewById(R.id.web_layout)
        mProgressBar = findViewById(R.id.web_progress)
        mProgressBar.visibility = View.VISIBLE
        mProgressBar.progress = 0
        mWebView = findViewById(R.id.web_view)
        val webSettings: WebSettings = mWebView.settings
        webSettings.javaScriptEnabled = true
        mWebView.removeJavascriptInterface("searchBoxJavaBridge_")
        webSettings.javaScriptCanOpenWindowsAutomatically = true //允许使用js打开新窗口
        webSettings.setSupportZoom(true)
        webSettings.domStorageEnabled = true
        webSettings.databaseEnabled = true
        webSettings.allowFileAccess = true
        webSettings.cacheMode = WebSettings.LOAD_DEFAULT //根据cache-control决定是否从网络上取数据。
        webSettings.setGeolocationEnabled(true)
        webSettings.useWideViewPort = true //将图片调整到适合webView的大小
        webSettings.loadWithOverviewMode = true //缩放至屏幕的大小
        // Remote debugging of web contents is switched on only for debug builds.
        if (Build.config.debug) {
            WebView.setWebContentsDebuggingEnabled(true)
        }
        mWebView.webViewClient = MyWebViewClient()
        mWebView.webChromeClient = MyWebChromeClient()
        mWebView.setDownloadListener(DownloadListenerImpl())
    }

    override fun onDestroy() {
        super.onDestroy()
        try {
            // The view is detached before destroy, and any exception is logged instead of thrown,
            // so teardown can't crash the activity.
            mParentView.removeView(mWebView)
            mWebView.removeAllViews()
            mWebView.destroy()
        } catch (e: Exception) {
            Logger.warn(e)
        }
    }

    override fun onBackPressed() {
        // Page history is used up first; only when there is none does back leave, opening main
        // first if goHome was set.
        if (!goBackInWebView()) {
            if (goHome) {
                ARouter.getInstance().build("/app/main").navigation(this)
            }
            finish()
        }
    }

    /**
     * Every call in this class passes false; with true the current page would be reloaded instead.
     */
    private fun loadPage(reload: Boolean) {
        if (reload) {
            mWebView.reload()
        } else {
            Logger.info(TAG, "load url: $url")
            // A null or empty url shows a toast and closes the screen without loading.
            if (!TextUtils.isEmpty(url)) {
                mWebView.loadUrl(url)
            } else {
                ToastUtil.showResource(R.string.invalid_url)
                finish()
            }
        }
    }

    private fun goBackInWebView(): Boolean {
        if (mWebView.canGoBack()) {
            mWebView.goBack()
            return true
        }
        return false
    }

    private fun updateProgress(newProgress: Int) {
        // At 100 the bar is hidden; any other value shows it again, so at 40 the bar is visible at
        // 40.
        if (newProgress == 100) {
            mProgressBar.visibility = View.GONE
        } else {
            mProgressBar.visibility = View.VISIBLE
            mProgressBar.progress = newProgress
        }
    }

    private fun applyTitle(title: String?) {
        // Null or empty titles are ignored so the current title stays.
        if (!TextUtils.isEmpty(title)) {
            setTitle(title)
        }
    }

    private fun openExternalUrl(url: String): Boolean {
        // Parsing or starting the view intent can throw, for example when no app handles the url;
        // that case shows a toast and returns false.
        return try {
            val uri: Uri = Uri.parse(url)
            val intent = Intent(Intent.ACTION_VIEW, uri)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            startActivity(intent)
            true
        } catch (e: Exception) {
            ToastUtil.showResource(R.string.invalid_url)
            false
        }

    }

    inner class DownloadListenerImpl : DownloadListener {
        override fun onDownloadStart(url: String, userAgent: String, contentDisposition: String, mimetype: String, contentLength: Long) {
            // Downloads are not handled in the WebView; the url goes to an outside app, and the
            // result is not used.
            openExternalUrl(url)
        }
    }

    inner class MyWebChromeClient : WebChromeClient() {
        override fun onReceivedTitle(view: WebView, title: String) {
            super.onReceivedTitle(view, title)
            applyTitle(title)
        }

        /**
         * Returning true means the app shows the alert itself; the dialog can't be cancelled, so
         * the user must press a button, which settles the pending result.
         */
        override fun onJsAlert(view: WebView, url: String, message: String, result: JsResult?): Boolean {
            SimpleAlertDialog.createBuilder(this@WebViewActivity)
                    .setTitle(R.string.tips)
                    .setMessage(HtmlCompat.fromHtml(message, HtmlCompat.FROM_HTML_MODE_LEGACY))
                    .setLeftButton(R.string.cancel, DialogInterface.OnClickListener { dialog, _ ->
                        dialog.dismiss()
                        result?.cancel()
                    })
                    .setRightButton(R.string.ok, DialogInterface.OnClickListener { dialog, _ ->
                        dialog.dismiss()
                        result?.confirm()
                    })
                    .setCancelable(false)
                    .create().show()
            return true
        }

        override fun onGeolocationPermissionsShowPrompt(origin: String, callback: GeolocationPermissions.Callback) {
            SimpleAlertDialog.createBuilder(this@WebViewActivity)
                    .setTitle(R.string.tips)
                    .setMessage("$origin 请求获取您的位置信息")
                    .setLeftButton(R.string.cancel, DialogInterface.OnClickListener { dialog, _ ->
                        dialog.dismiss()
                        // The last argument false means the choice is not kept, so the origin is
                        // asked again next time.
                        callback.invoke(origin, false, false)
                    })
                    .setRightButton(R.string.ok, DialogInterface.OnClickListener { dialog, _ ->
                        dialog.dismiss()
                        callback.invoke(origin, true, false)
                    })
                    .setCancelable(false)
                    .create().show()
            super.onGeolocationPermissionsShowPrompt(origin, callback)
        }

        override fun onProgressChanged(view: WebView?, newProgress: Int) {
            updateProgress(newProgress)
        }
    }

    inner class MyWebViewClient : WebViewClient() {
        override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
            val url: String = request.url.toString()
            // Any url starting with "http", https included, passes this check; other unknown
            // schemes go to the system and the WebView stays where it is.
            if (!url.startsWith("http") && !Scheme.isSsScheme(url) && !url.startsWith("sinaweibo")) {
                try {
                    val intent: Intent = Intent(Intent.ACTION_VIEW, request.url)
                    intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP
                    startActivity(intent)
                } catch (e: Exception) {
                    Logger.warn(e)
                }
                return true
            }
            if (Scheme.isSsScheme(url)) {
                // The app's own scheme goes to the router, and its result decides whether the
                // WebView skips the load.
                return Scheme.openScheme(url, this@WebViewActivity)
            } else if (url.startsWith("sinaweibo")) {
                LogUtil.i(TAG, "The scheme: $url")
                // The app link is opened only if the app is reported installed; a failed start
                // shows the same toast as a missing app.
                if (WeiboManager.isWeiboInstalled) {
                    try {
                        val uri = Uri.parse(url)
                        val intent = Intent(Intent.ACTION_VIEW, uri)
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        startActivity(intent)
                    } catch (e: Exception) {
                        ToastUtil.showResource(R.string.un_install_weibo)
                    }
                } else {
                    ToastUtil.showResource(R.string.un_install_weibo)
                }
                // Returning true keeps the WebView on the current page for this scheme whether or
                // not the app opened.
                return true
            }
            // Web links are loaded into this same view, so they never open a browser.
            view.loadUrl(url)
            return false
        }

        override fun onReceivedSslError(webView: WebView, sslErrorHandler: SslErrorHandler, sslError: SslError) {
            // Any SSL error cancels the request, so that page doesn't load.
            sslErrorHandler.cancel()
        }

        override fun onPageFinished(view: WebView, url: String) {
            // The title may be null or empty here; applyTitle then keeps the one already shown.
            val title = view.title
            applyTitle(title)
            super.onPageFinished(view, url)
        }

    }

    companion object {
        private const val TAG = "WebViewActivity"
    }

}
