/*
 * Holds build settings in one shared Config, which must be assigned before any read.
 */
package com.weibo.xvideo.data.constant

object Build {

    /**
     * Reading this before assignment throws UninitializedPropertyAccessException.
     */
    lateinit var config: Config

    data class Config(val debug: Boolean,
                      private val applicationId: String,
                      val versionCode: Int,
                      val versionName: String,
                      val buildVersion: String,
                      val buildTime: String)
}
