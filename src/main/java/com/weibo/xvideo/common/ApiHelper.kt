/*
 * Sets up the app's HTTP stack: it picks the API host from a stored preference or the build type,
 * and builds one shared OkHttp client plus a Gson-backed Retrofit builder around it. Every request
 * through that client passes an interceptor. For API hosts, the interceptor merges common device
 * and session parameters with the request's own query fields, and with its form fields for POST.
 * It then signs the key-sorted set and writes the parameters plus the sign into the URL. All
 * requests get a Connection: close header, and URL helpers derive the API, push and legal page
 * addresses from the current host.
 */
package com.weibo.xvideo.common

import android.text.TextUtils
import android.util.ArrayMap
import com.google.gson.FieldNamingPolicy
import com.google.gson.GsonBuilder
import com.weibo.cd.base.BaseApplication
import com.weibo.cd.base.network.request.HttpParam
import com.weibo.cd.base.network.request.HttpResult
import com.weibo.cd.base.network.request.HttpResultExt
import com.weibo.cd.base.network.request.LogInterceptor
import com.weibo.cd.base.network.request.Result
import com.weibo.cd.base.util.AppUtil
import com.weibo.cd.base.util.Logger
import com.weibo.cd.base.util.PreferenceUtil
import com.weibo.xvideo.common.net.Timestamp
import com.weibo.xvideo.common.net.TimestampDeserializer
import com.weibo.xvideo.data.constant.Build
import com.weibo.xvideo.extend.buildHttpParam
import com.weibo.xvideo.module.login.LoginManager
import com.weibo.xvideo.util.ChannelUtil
import com.weibo.xvideo.util.SignatureUtil
import com.weibo.xvideo.util.toLogString
import okhttp3.ConnectionSpec
import okhttp3.Dispatcher
import okhttp3.FormBody
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Request
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory
import java.util.Random
import java.util.concurrent.TimeUnit
import java.util.regex.Pattern

/**
 * API 辅助类
 * 包括客户端配置、请求拦截/签名等
 */
object ApiHelper {

    private const val TAG = "Request"

    // 生产环境域名
    private const val HOST_PRODUCE = "https://api.shortvideo.example/"
    // 测试环境域名
    private const val HOST_TEST = "http://test.api.shortvideo.example/"

    /**
     * A host saved under key_host overrides the default, which is the test host in debug builds
     * and production otherwise; every other URL here is derived from this on each call.
     */
    fun getHost() = PreferenceUtil.getString(
        "key_host",
        if (Build.getInstance().isDebug()) HOST_TEST else HOST_PRODUCE
    )

    fun getApiBaseUrl(): String {
        // The host is expected to end with a slash: a host X/ gives X/v1/.
        return "${getHost()}v1/"
    }

    fun getPushUrl() = if (isReleaseHost()) "https://push.shortvideo.example/api/" else "https://push-test.shortvideo.example/api/"

    /**
     * This is an exact string match, so a stored host that differs from the production constant in
     * any character counts as non-release and selects the test push endpoint.
     */
    fun isReleaseHost() = HOST_PRODUCE == getHost()

    // 隐私协议地址
    private val privacyUrl get() = "${getHost()}privacy.html"

    // 用户协议地址
    private val protocolUrl get() = "${getHost()}protocol.html"

    /**
     * Both getters recompute from getHost on every access, so a changed key_host takes effect on
     * the next call.
     */
    fun getPrivacyUrl() = privacyUrl
    fun getProtocolUrl() = protocolUrl

    private fun isApiHost(url: String?): Boolean {
        // Null or empty gives false. The interceptor passes a bare host name, which matches
        // because each known host URL contains it; a full URL matches because it contains one of
        // them.
        return !TextUtils.isEmpty(url) && (
                HOST_TEST.contains(url!!) ||
                HOST_PRODUCE.contains(url!!) ||
                "http://dev.api.shortvideo.example/".contains(url!!) ||
                url!!.contains(HOST_PRODUCE) ||
                url!!.contains(HOST_TEST) ||
                url!!.contains("http://dev.api.shortvideo.example/")
            )
    }

    /**
     * With no '?' in url, '?' is always appended, so empty params on u give u?.
     */
    fun buildUrlWithParams(url: String, params: MutableMap<String, String>): String {
        val urlBuilder = StringBuilder(url)
        if (!url.contains("?")) {
            urlBuilder.append('?')
        } else if (params.isNotEmpty() && !url.endsWith("?") && !url.endsWith("&")) {
            urlBuilder.append('&')
        }
        // Pairs are sorted as whole "key=value" strings and are not encoded. For example, {b=2,
        // a=1} on "u" gives "u?a=1&b=2". If url already has "?", an "&" is inserted before the new
        // pairs unless url already ends with "?" or "&".
        val paramsStr = params.map { "${it.key}=${it.value}" }.sorted().joinToString("&")
        urlBuilder.append(paramsStr)
        return urlBuilder.toString()
    }

    fun createRetrofitBuilder(): Retrofit.Builder {
        // Field names map to lower-case underscore JSON keys, so a property sessionId reads the
        // key session_id; TimestampDeserializer handles the three result wrapper types.
        val gson = GsonBuilder()
            .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
            .registerTypeAdapter(HttpResult::class.java, TimestampDeserializer())
            .registerTypeAdapter(HttpResultExt::class.java, TimestampDeserializer())
            .registerTypeAdapter(Result::class.java, TimestampDeserializer())
            .a()
            .create()
        // No base URL is set here, so callers must add one before build(), as ApiService does; all
        // Retrofit instances made from this share HttpClient.CLIENT.
        return Retrofit.Builder()
            .client(HttpClient.CLIENT)
            .addCallAdapterFactory(RxJava2CallAdapterFactory.a())
            .addConverterFactory(GsonConverterFactory.create(gson))
    }

    object HttpClient {

        /**
         * Built on first access through Kotlin's synchronized lazy, then shared by every Retrofit
         * builder from createRetrofitBuilder.
         */
        val CLIENT: OkHttpClient by lazy { createClient() }

        private fun createClient(): OkHttpClient {
            val dispatcher = Dispatcher().apply {
                a(64)
                b(15)
            }
            val clientBuilder = OkHttpClient.Builder().apply {
                a(20L, TimeUnit.SECONDS)
                b(30L, TimeUnit.SECONDS)
                c(60L, TimeUnit.SECONDS)
                dispatcher(dispatcher)
                b(true)
            }
            configureBuilder(clientBuilder)
            clientBuilder.apply {
                // If setting the specs throws, the message is logged and the client is still built
                // with whatever specs the builder already had.
                try {
                    connectionSpecs(listOf(ConnectionSpec.b, ConnectionSpec.d))
                } catch (e: Exception) {
                    Logger.e(TAG, e.message)
                }
            }
            return clientBuilder.build()
        }

        /**
         * 配置请求客户端
         */
        private fun configureBuilder(builder: OkHttpClient.Builder) {
            // Every request is rebuilt here. API hosts get signed parameters: POST puts its form
            // fields into the signature, and every other method signs only the query. Other hosts
            // pass through unchanged apart from the Connection header.
            builder.a(Interceptor { chain ->
                val original = chain.request()
                val host = original.url().host()
                val req = if (isApiHost(host)) {
                    // 签名
                    when (original.method().uppercase()) {
                        "POST" -> signPostRequest(original)
                        else -> signGetRequest(original)
                    }
                } else {
                    original.newBuilder()
                }
                req.addHeader("Connection", "close")
                chain.proceed(req.build())
            })
            if (Build.getInstance().isDebug()) {
                builder.a(LogInterceptor())
            }
        }
    }

    private fun signGetRequest(request: Request): Request.Builder {
        // Common parameters are put first, then query values; empty query values are skipped and
        // so are left out of the signature.
        val params = buildCommonParams()
        val oldHttpUrl = request.url()
        for (i in 0 until oldHttpUrl.querySize()) {
            if (TextUtils.isEmpty(oldHttpUrl.queryParameterValue(i))) continue
            params.put(oldHttpUrl.queryParameterName(i), oldHttpUrl.queryParameterValue(i))
        }
        // 按键排序后拼接成待签名串
        var sign = params.toSortedMap().asSequence().map { (key, value) -> "$key=$value" }.reduce { acc, s -> "$acc&$s" }
        // Emoji are removed only from the string being signed; the parameter values placed on the
        // URL keep them.
        sign = SignatureUtil.signature(BaseApplication.gContext, "&${stripEmoji(sign)}")
        params["sign"] = sign

        val httpUrlBuilder = oldHttpUrl.newBuilder()
        // Each entry, sign included, is passed to a URL builder that starts from the original URL.
        params.forEach {
            httpUrlBuilder.f(it.key)  // 先移除 (防止重复)
            httpUrlBuilder.g(it.key)
            httpUrlBuilder.a(it.key, it.value)
        }
        return request.newBuilder().url(httpUrlBuilder.build())
    }

    private fun signPostRequest(request: Request): Request.Builder {
        val params = buildCommonParams()
        val httpUrl = request.url()
        for (i in 0 until httpUrl.querySize()) {
            if (TextUtils.isEmpty(httpUrl.queryParameterValue(i))) continue
            params.put(httpUrl.queryParameterName(i), httpUrl.queryParameterValue(i))
        }

        // Only a FormBody contributes fields; any other body type is sent as is and left out of
        // the signature. Empty form values are skipped.
        val body = request.body()
        val bodyParams = ArrayMap<String, String>()
        if (body is FormBody) {
            val size = body.size()
            for (i in 0 until size) {
                if (TextUtils.isEmpty(body.d(i))) continue
                bodyParams[body.b(i)] = body.d(i)
            }
            Logger.d("Request", "Post: ${bodyParams.toString().toLogString()}")
        }
        params.putAll(bodyParams)
        // 按键排序后拼接成待签名串
        var sign = params.toSortedMap().asSequence().map { (key, value) -> "$key=$value" }.reduce { acc, s -> "$acc&$s" }
        sign = SignatureUtil.signature(BaseApplication.gContext, "&${stripEmoji(sign)}")
        params["sign"] = sign
        // Body fields are removed only after the sign is computed, so the signature covers them
        // while the loop below handles only common, query and sign entries. The form body itself
        // stays on the request built from request.newBuilder().
        params.removeAll(bodyParams)

        val httpUrlBuilder = httpUrl.newBuilder()
        params.forEach {
            httpUrlBuilder.f(it.key)  // 先移除 (防止重复)
            httpUrlBuilder.g(it.key)
            httpUrlBuilder.a(it.key, it.value)
        }
        return request.newBuilder().url(httpUrlBuilder.build())
    }

    /**
     * Built fresh per request: noncestr and timestamp change on each call, so two identical
     * requests get different signatures. Logged-out users send session_id as - and cuid as 0.
     */
    private fun buildCommonParams(): HttpParam {
        val isLogin = LoginManager.isLogin()
        // ua joins manufacturer-model, __ssvideo__, the version name, __android__, and Android
        // followed by the OS version.
        return buildHttpParam(
            "platform" to "ANDROID",
            "version" to Build.getInstance().getVersionName(),
            "device_id" to AppUtil.getDeviceId(),
            "noncestr" to secureString(30),
            "timestamp" to Timestamp.now().toString(),
            "channel" to ChannelUtil.getChannel(),
            "ua" to "${android.os.Build.MANUFACTURER}-${android.os.Build.MODEL}__ssvideo__" +
                    "${Build.getInstance().getVersionName()}__android__" +
                    "Android${AppUtil.getOsVersion()}",
            "session_id" to if (isLogin) LoginManager.getSessionId() else "-",
            "cuid" to if (isLogin) LoginManager.getUid() else "0"
        )
    }

    /**
     * Each of the length characters is a coin flip between a letter and a digit. A letter adds
     * 0–25 to 65 or 97, so temp 97 with a draw of 2 gives 'c'. A new Random is created per call.
     */
    private fun secureString(length: Int): String {
        val builder = StringBuilder()
        val random = Random()
        for (i in 0 until length) {
            val str = if (random.nextInt(2) % 2 == 0) "char" else "num"
            when {
                ("char").equals(str, ignoreCase = true) -> {
                    val temp = if (random.nextInt(2) % 2 == 0) 65 else 97
                    builder.append((random.nextInt(26) + temp).toChar())
                }
                ("num").equals(str, ignoreCase = true) -> {
                    builder.append(random.nextInt(10).toString())
                }
            }
        }
        return builder.toString()
    }

    /**
     * Empty input is returned as is. Otherwise every code point in the listed ranges is removed,
     * and a string without any of them comes back unchanged after one find().
     */
    private fun stripEmoji(source: String): String {
        if (TextUtils.isEmpty(source)) {
            return source
        }
        val pvc = "[\\x{1F300}-\\x{1F5FF}]"; //symbols-and-pictographs
        val csp = "[\\x{1F900}-\\x{1F9FF}]"; //supplemental-symbols-and-pictographs
        val emt = "[\\x{1F600}-\\x{1F64F}]"; //emoticons
        val tsm = "[\\x{1F680}-\\x{1F6FF}]"; //transport and map symbols
        val msc = "[\\x{2600}-\\x{26FF}]"; //miscellaneous symbols
        val dgb = "[\\x{2700}-\\x{27BF}]"; //dingbats
        val rif = "[\\x{1F1E6}-\\x{1F1FF}]"; //regional indicator symbols(flags)

        val mah = "\\x{1F004}"; //[🀄]
        val csh = "\\x{2B50}"; //[⭐]

        // The alternation is compiled on each call; the two single code points are listed
        // separately because they fall outside the ranges above.
        val emojiCharStr = "$pvc|$csp|$emt|$tsm|$msc|$dgb|$rif|$mah|$csh"

        val emojiMatcher = Pattern.compile(emojiCharStr).matcher(source)
        return if (emojiMatcher.find()) emojiMatcher.replaceAll("") else source
    }

}
