/*
 * Event posted by LoginActivity.finish, telling whether the login succeeded.
 */
package com.weibo.xvideo.module.login

class LoginEventInner(val success: Boolean)
