/*
 * Global mute flag stored in preferences, true until set otherwise.
 */
package com.weibo.xvideo.data.constant

import com.weibo.cd.base.util.PreferenceUtil

var mute: Boolean
    get() = PreferenceUtil.getBoolean("key_is_mute", true)
    set(value) = PreferenceUtil.putBoolean("key_is_mute", value)
