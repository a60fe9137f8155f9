/*
 * Empty object with no members; it declares nothing to call.
 */
package com.weibo.xvideo.extend

object Flowables
