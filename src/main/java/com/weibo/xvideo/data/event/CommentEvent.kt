/*
 * Immutable data-class value carrying the status a comment concerns.
 */
package com.weibo.xvideo.data.event

import com.weibo.xvideo.data.entity.Status

data class CommentEvent constructor(val status: Status)
