/*
 * Wraps the ad SDK's splash and native express ad requests behind plain Kotlin callbacks. Each
 * fetch call builds a new SDK ad object with an anonymous listener. That listener forwards only a
 * few events (present, dismiss, load, close, failure) to the caller's lambdas and ignores the
 * rest. Both native loaders tag the video ads in a loaded list with a media listener from
 * createMediaListener before handing the whole list over. The two loaders differ in ad count, in
 * video settings, and in whether a failure reaches the caller.
 */
package com.weibo.xvideo.advertise

import android.app.Activity
import android.content.Context
import android.util.Log
import android.view.ViewGroup
import com.qq.e.ads.cfg.BrowserType
import com.qq.e.ads.cfg.VideoOption
import com.qq.e.ads.nativ.ADSize
import com.qq.e.ads.nativ.NativeExpressAD
import com.qq.e.ads.nativ.NativeExpressADView
import com.qq.e.ads.nativ.NativeExpressMediaListener
import com.qq.e.ads.splash.SplashAD
import com.qq.e.ads.splash.SplashADListener
import com.qq.e.comm.util.AdError

object AdvertiseHelper {

    fun fetchSplashAd(
        activity: Activity, container: ViewGroup,
        onShow: () -> Unit, onDismiss: () -> Unit, onNoAd: () -> Unit
    ) {
        // Only onADPresent, onADDismissed and onNoAD reach the caller, as onShow, onDismiss and
        // onNoAd. The other splash callbacks do nothing.
        SplashAD(activity, container, "1108016745", "8030041937537730", object : SplashADListener {
            override fun onADDismissed() {
                onDismiss()
            }

            override fun onADExposure() {

            }

            override fun onADPresent() {
                Log.i("AdvertiseHelper", "开始展示Splash广告")
                onShow()
            }

            override fun onADClicked() {

            }

            override fun onADTick(millisUntilFinished: Long) {

            }

            override fun onNoAD(error: AdError?) {
                Log.w("AdvertiseHelper", "广告加载失败：${error?.errorCode} - ${error?.errorMsg}")
                onNoAd()
            }
        }, 0)
    }

    fun fetchStreamAd(context: Context, onLoaded: (List<NativeExpressADView>) -> Unit, onAdClosed: (NativeExpressADView) -> Unit, onNoAd: () -> Unit) {
        val ad = NativeExpressAD(context, ADSize(ADSize.FULL_WIDTH, ADSize.AUTO_HEIGHT), "1108016745", "7090358012377141", object : NativeExpressAD.NativeExpressADListener {
            override fun onADLoaded(nativeExpressADViewList: MutableList<NativeExpressADView>?) {
                // A null list calls neither onLoaded nor onNoAd, so the caller gets no callback in
                // that case.
                nativeExpressADViewList?.let {
                    for (view in it) {
                        // 只需判断视频广告
                        if (view.boundData.adPatternType == 2) {
                            view.setMediaListener(createMediaListener())// 设置View的MediaListener
                            Log.w("AdvertiseHelper", "视频广告：${view.boundData.title}")
                        }
                    }
                    // onLoaded receives every loaded view, not only the video views tagged above.
                    onLoaded(it)
                }
            }

            override fun onADClosed(adView: NativeExpressADView?) {
                // A null closed view is dropped instead of being passed to onAdClosed.
                adView?.let {
                    onAdClosed(it)
                }
            }

            override fun onADLeftApplication(adView: NativeExpressADView?) {

            }

            override fun onRenderSuccess(adView: NativeExpressADView?) {

            }

            override fun onADClicked(adView: NativeExpressADView?) {

            }

            override fun onADCloseOverlay(adView: NativeExpressADView?) {

            }

            override fun onRenderFail(adView: NativeExpressADView?) {

            }

            override fun onNoAD(error: AdError?) {
                // The error code and message are logged with null-safe access, so a null AdError
                // still logs and still calls onNoAd.
                Log.w("AdvertiseHelper", "广告加载失败：${error?.errorCode} - ${error?.errorMsg}")
                onNoAd()
            }

            override fun onADOpenOverlay(adView: NativeExpressADView?) {

            }

            override fun onADExposure(adView: NativeExpressADView?) {

            }
        })
        // Landing pages open in BrowserType.Inner. Video ads autoplay muted, and up to 10 ads are
        // requested in one load.
        ad.setBrowserType(BrowserType.Inner)
        ad.setVideoOption(
                VideoOption.Builder()
                        .setAutoPlayMuted(true)
                        .setAutoPlayPolicy(1)
                        .build()
        )
        ad.loadAD(10)
    }

    /**
     * Returns a new listener for each video view it is attached to. All of its callbacks are
     * empty, so video events are received but not acted on.
     */
    private fun createMediaListener(): NativeExpressMediaListener {
        return object : NativeExpressMediaListener {
            override fun onVideoLoading(adView: NativeExpressADView?) {

            }

            override fun onVideoPageClose(adView: NativeExpressADView?) {

            }

            override fun onVideoInit(adView: NativeExpressADView?) {

            }

            override fun onVideoPageOpen(adView: NativeExpressADView?) {

            }

            override fun onVideoStart(adView: NativeExpressADView?) {

            }

            override fun onVideoComplete(adView: NativeExpressADView?) {

            }

            override fun onVideoError(adView: NativeExpressADView?, error: AdError?) {

            }

            override fun onVideoPause(adView: NativeExpressADView?) {

            }

            override fun onVideoReady(adView: NativeExpressADView?, duration: Long) {

            }

        }
    }

    /**
     * Loads a single ad with no video options. The listener otherwise mirrors fetchStreamAd's,
     * except that a close does nothing.
     */
    fun fetchCompleteAD(context: Context, onLoaded: (List<NativeExpressADView>) -> Unit) {
        val ad = NativeExpressAD(context, ADSize(ADSize.FULL_WIDTH, ADSize.AUTO_HEIGHT), "1108016745", "6080754022975147", object : NativeExpressAD.NativeExpressADListener {

            override fun onADExposure(adView: NativeExpressADView?) {

            }
            override fun onADClicked(adView: NativeExpressADView?) {

            }
            override fun onADCloseOverlay(adView: NativeExpressADView?) {

            }
            override fun onADClosed(adView: NativeExpressADView?) {

            }
            override fun onRenderFail(adView: NativeExpressADView?) {

            }
            override fun onADLoaded(nativeExpressADViewList: MutableList<NativeExpressADView>?) {
                // 广告加载成功，该回调函数会返回一个广告View的列表
                nativeExpressADViewList?.let {
                    for (view in it) {
                        // 只需判断视频广告
                        if (view.boundData.adPatternType == 2) {
                            view.setMediaListener(createMediaListener()) // 设置View的MediaListener
                            Log.w("AdvertiseHelper", "视频广告：${view.boundData.title}")
                        }
                    }
                    onLoaded(it)
                }
            }
            override fun onADOpenOverlay(adView: NativeExpressADView?) {

            }
            override fun onADLeftApplication(adView: NativeExpressADView?) {

            }
            override fun onRenderSuccess(adView: NativeExpressADView?) {

            }
            override fun onNoAD(error: AdError?) {
                // Failure is only logged, so onLoaded is the sole callback, and it never runs when
                // no ad arrives.
                Log.w("AdvertiseHelper", "广告加载失败：${error?.errorCode} - ${error?.errorMsg}")
            }
        })
        ad.setBrowserType(BrowserType.Inner)
        ad.loadAD(1)
    }

}
