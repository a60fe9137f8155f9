/*
 * A map of behaviour fields that starts with its type under "type".
 */
package com.weibo.xvideo.common.report

import androidx.collection.ArrayMap

class ActionBhv(type: String) : ArrayMap<String, Any>() {
    init {
        put("type", type)
    }
}
