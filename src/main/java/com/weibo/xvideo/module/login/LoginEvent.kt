/*
 * Event posted through EventBusHelper after a successful login, carrying an action string.
 */
package com.weibo.xvideo.module.login

data class LoginEvent(val action: String)
