/*
 * Loads the native library "signature" when the object is first used and exposes a native function
 * that maps a context and an input string to a string.
 */
package com.weibo.xvideo.util

import android.content.Context

object SignatureUtil {

    init {
        System.loadLibrary("signature")
    }

    external fun signature(context: Context, input: String): String

}
