/*
 * Converts request outcomes for RxJava DisposableSubscriber callers into an ApiException or a
 * true/false result, showing toasts for some server codes. handleResult reads a Result code: codes
 * 0 and 8 return true, every other code returns false, and codes 8 and 7 toast the server message.
 * handleError sorts a Throwable by type: HTTP statuses of 500 and above become SERVER_EXCEPTION,
 * other HTTP error bodies are parsed as JSON through parseApiError, and Gson parse errors, IO
 * errors and other throwables map to fixed codes. parseApiError also acts on certain codes by
 * resetting server time, logging out or toasting.
 */
package com.weibo.xvideo.common.net

import com.google.gson.JsonElement
import com.google.gson.JsonIOException
import com.google.gson.JsonParseException
import com.google.gson.JsonParser
import com.google.gson.JsonSyntaxException
import com.weibo.cd.base.util.Logger
import com.weibo.cd.base.view.toast.ToastUtil
import com.weibo.xvideo.module.login.LoginManager
import io.reactivex.subscribers.DisposableSubscriber
import java.io.IOException
import retrofit2.HttpException

/**
 * Public entry to parseApiError; showToast only governs the toasts for codes 7 and 8.
 */
fun JsonElement.toApiException(showToast: Boolean): ApiException {
    return parseApiError(this, showToast)
}

fun <T> DisposableSubscriber<T>.handleResult(result: Result): Boolean {
    when (result.getCode()) {
        ErrorCode.SUCCESS.code, ErrorCode.SUCCESS_WITH_MSG.code -> {
            if (result.getCode() == ErrorCode.SUCCESS_WITH_MSG.code) {
                ToastUtil.showTextWithDuration(result.getMsg(), 1)
            }
            return true
        }
        else -> {
            if (result.getCode() == ErrorCode.FAILED_WITH_MSG.code) {
                ToastUtil.showTextWithDuration(result.getMsg(), 1)
            }
            return false
        }
    }
}

fun <T> DisposableSubscriber<T>.handleError(t: Throwable): ApiException {
    val apiException: ApiException
    when (t) {
        is HttpException -> {
            val body = t.response()
            // Falls back to the HTTP status message when there is no response or error body, so
            // the log and the JSON parse still get text.
            val response = body?.errorBody()?.string() ?: t.message()
            Logger.error("Request", "HttpException ${t.code()} $response", t)
            // A 503, for example, becomes SERVER_EXCEPTION without its body being read as JSON.
            apiException = if (t.code() >= 500) {
                ApiException(t, ErrorCode.SERVER_EXCEPTION)
            } else {
                // Any throw while parsing or converting, such as a non-JSON page or a non-numeric
                // code, is reported as UNKNOWN instead of escaping.
                try {
                    JsonParser().parse(response).toApiException(true)
                } catch (e: Throwable) {
                    ApiException(t, ErrorCode.UNKNOWN)
                }
            }
        }
        is JsonParseException, is JsonIOException, is JsonSyntaxException -> {
            Logger.error("Request", "JsonException: ${t.message}", t)
            apiException = ApiException(t, ErrorCode.ERROR_PARSE)
        }
        is IOException -> {
            Logger.error("Request", "IOException: ${t.message}", t)
            apiException = ApiException(t, ErrorCode.ERROR_NETWORK)
        }
        is ApiException -> {
            Logger.error("Request", "ApiException ${t.errorCode.code} ${t.message}", t)
            apiException = t
        }
        else -> {
            Logger.error("Request", "UnknownException: ${t.message}", t)
            apiException = ApiException(t, ErrorCode.UNKNOWN)
        }
    }
    return apiException
}

private fun parseApiError(json: JsonElement, showToast: Boolean): ApiException {
    if (json.isJsonObject) {
        val obj = json.asJsonObject
        // An absent "code" key gives null, which leads to UNKNOWN below.
        val code: Int? = obj?.get("code")?.asInt
        val msg: String = obj?.get("msg")?.asString ?: ""
        if (code != null) {
            when (code) {
                ErrorCode.INVALID_TIMESTAMP.code -> {
                    // Uses data.server_timestamp; a missing or non-object data, or a missing key,
                    // sets 0.
                    Timestamp.setServerTime(obj.get("data")?.run {
                        if (isJsonObject) {
                            asJsonObject.get("server_timestamp")?.asLong
                        } else null
                    } ?: 0L)
                }
                ErrorCode.INVALID_SESSION.code -> LoginManager.logout()
                ErrorCode.SUCCESS_WITH_MSG.code -> if (showToast) ToastUtil.showTextWithDuration(msg, 1)
                ErrorCode.FAILED_WITH_MSG.code -> if (showToast) ToastUtil.showTextWithDuration(msg, 1)
            }
            return ApiException(code, msg)
        }
    }
    // Reached for non-object JSON or an object without a code.
    return ApiException(ErrorCode.UNKNOWN)
}
