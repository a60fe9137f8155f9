/*
 * Data-class value pairing a status with its new favorite flag.
 */
package com.weibo.xvideo.data.event

import com.weibo.xvideo.data.entity.Status

data class FavoriteEvent constructor(val status: Status, val favorite: Boolean)
