/*
 * Field-less class whose instances carry no data beyond their type.
 */
package com.weibo.xvideo.data.event

class VideoMuteEvent
