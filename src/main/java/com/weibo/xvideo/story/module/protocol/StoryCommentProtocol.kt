/*
 * Contract for a story comment panel that a caller can open and close.
 */
package com.weibo.xvideo.story.module.protocol

interface StoryCommentProtocol {
    fun show()

    fun dismiss()
}
