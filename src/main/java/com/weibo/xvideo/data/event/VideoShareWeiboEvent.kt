/*
 * Data-class value pairing a status with the page id string given.
 */
package com.weibo.xvideo.data.event

import com.weibo.xvideo.data.entity.Status

data class VideoShareWeiboEvent constructor(val status: Status, val pageId: String)
