/*
 * Runtime exception carrying an ErrorCode, taken from a raw code and message, given directly, or
 * paired with a cause.
 */
package com.weibo.xvideo.common.net

class ApiException : RuntimeException {
    val errorCode: ErrorCode

    constructor(code: Int, message: String) : super(message) {
        errorCode = ErrorCode.fromCode(code, message)
    }

    constructor(error: ErrorCode) : super(error.message) {
        errorCode = error
    }

    constructor(t: Throwable, error: ErrorCode) : super(t) {
        errorCode = error
    }
}
