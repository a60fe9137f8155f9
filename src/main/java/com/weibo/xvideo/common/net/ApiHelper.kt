/*
 * Builds the shared Retrofit setup: one lazily created OkHttpClient, RxJava2 and coroutine call
 * adapters, and Gson with snake_case names plus TimestampDeserializer for the result wrappers. An
 * interceptor merges common params with each request's own params for hosts Host.isHostUrl
 * accepts, signs the merged set and writes it into the URL. POST form fields are signed but stay
 * in the body.
 */
package com.weibo.xvideo.common.net

import android.text.TextUtils
import android.util.ArrayMap
import com.google.gson.FieldNamingPolicy
import com.google.gson.GsonBuilder
import com.jakewharton.retrofit2.adapter.kotlin.coroutines.CoroutineCallAdapterFactory
import com.weibo.cd.base.BaseApplication
import com.weibo.cd.base.network.request.FakeInterceptor
import com.weibo.cd.base.network.request.LogInterceptor
import com.weibo.cd.base.util.AppUtil
import com.weibo.cd.base.util.Logger
import com.weibo.xvideo.data.constant.Build
import com.weibo.xvideo.module.login.LoginManager
import com.weibo.xvideo.module.manager.Host
import com.weibo.xvideo.util.ChannelUtil
import com.weibo.xvideo.util.SignatureUtil
import com.weibo.xvideo.util.urlDecode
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

object ApiHelper {

    /**
     * Returns an unbuilt builder, so callers still set their base URL; Retrofit tries the Rx
     * adapter before the coroutine one.
     */
    fun createRetrofitBuilder(): Retrofit.Builder {
        return Retrofit.Builder()
            .client(HttpClient.CLIENT)
            .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
            .addCallAdapterFactory(CoroutineCallAdapterFactory())
            .addConverterFactory(GsonConverterFactory.create(
                GsonBuilder()
                    .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
                    // typeAdapter
                    .registerTypeAdapter(HttpResult::class.java, TimestampDeserializer<HttpResult<*>>())
                    .registerTypeAdapter(HttpResultExt::class.java, TimestampDeserializer<HttpResultExt<*>>())
                    .registerTypeAdapter(Result::class.java, TimestampDeserializer<Result>())
                    .serializeNulls().create()
            ))
    }

    object HttpClient {
        /**
         * Built on first read of CLIENT, then shared by every Retrofit made here.
         */
        private val clientLazy by lazy { createClient() }

        val CLIENT get() = clientLazy

        private fun createClient(): OkHttpClient {
            val dispatcher = Dispatcher()
            dispatcher.setMaxRequests(64)
            dispatcher.setMaxRequestsPerHost(15)

            val builder = OkHttpClient.Builder()
                .connectTimeout(20, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .writeTimeout(60, TimeUnit.SECONDS)
                .dispatcher(dispatcher)
                .retryOnConnectionFailure(true)

            configureInterceptors(builder)

            // 兼容性配置
            try {
                // If applying these specs throws, the error is only logged and the client is built
                // without them.
                val connectionSpecs = listOf(ConnectionSpec.MODERN_TLS, ConnectionSpec.CLEARTEXT)
                builder.connectionSpecs(connectionSpecs)
            } catch (e:Exception) {
                Logger.error(e)
            }

            return builder.build()
        }

        private fun configureInterceptors(builder: OkHttpClient.Builder) {
            builder.addNetworkInterceptor(Interceptor { chain ->
                val request = chain.request()
                // Other hosts are not signed and only gain the Connection header.
                val requestBuilder = if (Host.isHostUrl(request.url().host())) {
                    // Upper-casing sends a lowercase post down the form path too; every other
                    // method is signed through the URL.
                    when (request.method().toUpperCase()) {
                        "POST" -> signFormRequest(request)
                        else -> signUrlRequest(request)
                    }
                } else {
                    request.newBuilder()
                }
                // disable keep-alive
                requestBuilder.addHeader("Connection", "close")
                chain.proceed(requestBuilder.build())
            })
            val build = Build
            if (build.config.debug) {
                builder.addNetworkInterceptor(LogInterceptor())
            }
            builder.addInterceptor(FakeInterceptor(BaseApplication.instance))
        }
    }

    // signature for url params
    private fun signUrlRequest(request: Request): Request.Builder {
        // Common params go in first, and non-empty URL entries are written after them, so a URL
        // entry sharing a common key replaces it before signing.
        val param = buildCommonParams()
        val url = request.url()
        for (i in (0 until url.querySize()).filter { !TextUtils.isEmpty(url.queryParameterValue(it)) }) {
            param[url.queryParameterName(i)] = url.queryParameterValue(i)
        }
        // sign is computed over every gathered param and added afterwards, so it never feeds its
        // own input.
        param["sign"] = SignatureUtil.signature(BaseApplication.instance, "&${param.toQueryString()}")

        val build = url.newBuilder()
        param.forEach { entry ->
            val key = entry.key
            val value = entry.value
            build.removeAllQueryParameters(key).removeAllEncodedQueryParameters(key).addQueryParameter(key, value)
        }
        return request.newBuilder().url(build.build())
    }

    // signature for form body params
    private fun signFormRequest(request: Request): Request.Builder {
        val param = buildCommonParams()
        val url = request.url()
        for (i in (0 until url.querySize()).filter { !TextUtils.isEmpty(url.queryParameterValue(it)) }) {
            param[url.queryParameterName(i)] = url.queryParameterValue(i)
        }

        val body = request.body()
        val bodyParams = ArrayMap<String, String>()
        // Other body types leave bodyParams empty, so such a POST is signed over URL and common
        // params alone.
        if (body is FormBody) {
            for (i in 0 until body.size()) {
                if (!TextUtils.isEmpty(body.value(i))) {
                    bodyParams[body.name(i)] = body.value(i)
                }
            }
            Logger.info("Request", "Post: " + urlDecode(bodyParams.toString()))
        }
        // Body fields are merged last, so a body field named like a URL entry wins in the signed
        // set.
        param.putAll(bodyParams)
        param["sign"] = SignatureUtil.signature(BaseApplication.instance, "&${param.toQueryString()}")

        // dont add these params in body
        param.removeKeys(bodyParams)

        // The URL gets the common params, URL entries and sign, while newBuilder keeps the
        // original body unchanged.
        val build = url.newBuilder()
        param.forEach { entry ->
            val key = entry.key
            val value = entry.value
            build.removeAllQueryParameters(key).removeAllEncodedQueryParameters(key).addQueryParameter(key, value)
        }
        return request.newBuilder().url(build.build())
    }

    private fun buildCommonParams(): HttpParam {
        // Logged-out requests still send both keys, as session_id "-" and cuid "0".
        val login = LoginManager.isLoggedIn()

        return HttpParam.create(
            "platform" to "ANDROID",
            "version"  to Build.config.versionName,
            "device_id" to AppUtil.getDeviceId(),
            "noncestr" to randomString(30),
            "timestamp" to Timestamp.getCurrentTime().toString(),
            "channel"  to ChannelUtil.getChannelName(),
            "ua"       to buildUserAgent(),
            "session_id" to if (login) LoginManager.getSessionId() else "-",
            "cuid"     to if (login) LoginManager.getUid() else "0"
        )
    }

    private fun buildUserAgent(): String {
        // For example, manufacturer Acme, model X1, version 2.3.0 and OS version 9 give
        // Acme-X1__ssvideo__2.3.0__android__Android9.
        return android.os.Build.MANUFACTURER + "-" + android.os.Build.MODEL + "__ssvideo__" +
                Build.config.versionName + "__android__Android" + AppUtil.getOsVersion()
    }

    /**
     * Each position is a letter or a digit with even odds, and each letter is upper or lower case
     * with even odds.
     */
    private fun randomString(length: Int): String {
        val string = StringBuilder()
        val random = Random()
        var charOrNum: String
        for (i in 0 until length) {
            charOrNum = if (random.nextInt(2) % 2 == 0) "char" else "num"
            if ("char".equals(charOrNum, ignoreCase = true)) {
                // 取得大写字母还是小写字母
                val choice = if (random.nextInt(2) % 2 == 0) 65 else 97
                // For example, base 97 with offset 2 appends c.
                string.append((choice + random.nextInt(26)).toChar())
            } else {
                string.append(random.nextInt(10).toString())
            }
        }
        return string.toString()
    }
}
