/*
 * Maps numeric request result codes to enum constants, each holding a display message read from
 * string resources when the enum is initialized. Negative codes mark client-side and
 * signature/session failures, while 0 to 11 are business results returned by the server. fromCode
 * scans every constant for a matching code and may overwrite the shared message of codes 7 and 8.
 * showErrorToast picks a toast for a code and reports whether the user was told.
 */
package com.weibo.xvideo.common.net

import android.text.TextUtils
import com.weibo.cd.base.view.toast.ToastUtil
import com.weibo.xvideo.base.R
import com.weibo.xvideo.util.getString

/**
 * 请求错误码
 */
enum class ErrorCode(val code: Int, var message: String) {
    ERROR_NETWORK(-100, getString(R.string.error_network)),     // 无网络
    ERROR_PARSE(-101, getString(R.string.error_parse)),         // 解析错误
    UNKNOWN(-102, getString(R.string.error_unknown)),           // 未知错误
    SERVER_EXCEPTION(-1, getString(R.string.error_server_exception)), // 服务器异常
    /***** 服务器返回的错误码 *****/
    INVALID_NONCESTR(-2, getString(R.string.error_duplicated_nonce_str)),
    INVALID_TIMESTAMP(-3, getString(R.string.error_invalid_timestamp)),
    INVALID_SIGNATURE(-4, getString(R.string.error_signature_invalid)),
    INVALID_SESSION(-5, getString(R.string.error_invalid_session_id)),
    /***** 服务器返回的错误码 *****/
    SUCCESS(0, getString(R.string.error_success)),                 // 成功
    FAILED(1, getString(R.string.error_failed)),                   // 操作失败
    NO_PERMISSION(2, getString(R.string.error_no_permission)),     // 没有权限
    FREQUENT_OPERATION(3, getString(R.string.error_frequent_operation)), // 操作过于频繁
    DUPLICATE_OPERATION(4, getString(R.string.error_repeated_operation)), // 重复操作
    NO_DATA(5, getString(R.string.error_no_data)),                 // 无数据
    NO_QUOTA(6, getString(R.string.error_no_quota)),               // 配额不足
    /**
     * FAILED_WITH_MSG and INVALID_DATA start with the same text as FAILED, and SUCCESS_WITH_MSG
     * with that of SUCCESS; only fromCode changes them.
     */
    FAILED_WITH_MSG(7, getString(R.string.error_failed)),          // 带错误信息的操作失败
    SUCCESS_WITH_MSG(8, getString(R.string.error_success)),        // 带成功信息
    INVALID_DATA(9, getString(R.string.error_failed)),             // 非法数据
    INVALID_STATUS(10, getString(R.string.error_invalid_status)),  // 非法状态
    INVALID_USER(11, getString(R.string.error_invalid_user));      // 用户非法

    companion object {
        fun fromCode(code: Int, msg: String): ErrorCode {
            for (status in values()) {
                if (status.code == code) {
                    // fromCode(7, "Bad name") sets FAILED_WITH_MSG.message to "Bad name" for every
                    // later user of that constant; fromCode(1, "x") leaves FAILED unchanged.
                    if ((ErrorCode.SUCCESS_WITH_MSG.code == code
                            || ErrorCode.FAILED_WITH_MSG.code == code)
                        && !TextUtils.isEmpty(msg)) {
                        status.message = msg
                    }
                    return status
                }
            }
            // An unmatched code such as 42 gives UNKNOWN and its msg is dropped.
            return UNKNOWN
        }

        /**
         * 显示错误提示
         *
         * @return 是否自动提示了错误
         */
        fun showErrorToast(code: ErrorCode): Boolean {
            when (code) {
                // Returns true without a toast because handleResult and parseApiError already
                // toast the server message for code 7.
                FAILED_WITH_MSG -> return true
                SERVER_EXCEPTION -> ToastUtil.showResource(R.string.error_server_exception)
                INVALID_SESSION -> ToastUtil.showResource(R.string.error_invalid_session_id)
                INVALID_SIGNATURE -> ToastUtil.showResource(R.string.error_retry)
                INVALID_NONCESTR -> ToastUtil.showText(getString(R.string.error_retry))
                INVALID_TIMESTAMP -> ToastUtil.showText(getString(R.string.error_retry))
                // Toasts yet returns false, so callers treat the error as not explained to the
                // user.
                UNKNOWN, ERROR_PARSE -> {
                    ToastUtil.showResource(R.string.error_unknown)
                    return false
                }
                ERROR_NETWORK -> ToastUtil.showResource(R.string.error_network)
                else -> return false
            }
            // Reached by SERVER_EXCEPTION, INVALID_SESSION, INVALID_SIGNATURE, INVALID_NONCESTR,
            // INVALID_TIMESTAMP and ERROR_NETWORK after their toast.
            return true
        }
    }

    override fun toString(): String {
        // After the fromCode example above, FAILED_WITH_MSG prints as "[7:Bad name]".
        return "[$code:$message]"
    }
}
