/*
 * Value object carrying a page id; being a data class, two instances are equal when their pageID
 * values match.
 */
package com.weibo.xvideo.story.data.event

data class PlayNextVideoEvent(val pageID: String)
