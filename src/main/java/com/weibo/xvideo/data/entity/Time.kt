/*
 * List item of type 2 holding a timestamp; equality is identity.
 */
package com.weibo.xvideo.data.entity

class Time(val time: Long) : Typeable {
    override fun getItemType(): Int = 2
}
