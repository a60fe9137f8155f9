/*
 * Data-class value pairing a status with its new praise flag.
 */
package com.weibo.xvideo.data.event

import com.weibo.xvideo.data.entity.Status

data class PraiseEvent constructor(val status: Status, val praise: Boolean)
