package com.weibo.xvideo.module.manager

import com.weibo.xvideo.common.net.HttpResult
import com.weibo.xvideo.common.net.HttpResultExt
import com.weibo.xvideo.common.net.Result
import com.weibo.xvideo.common.update.AppUpdate
import com.weibo.xvideo.data.response.CommentListResponse
import com.weibo.xvideo.data.response.CommentResponse
import com.weibo.xvideo.data.response.StatusListResponse
import com.weibo.xvideo.data.response.StatusResponse
import com.weibo.xvideo.data.response.UserResponse
import com.weibo.xvideo.module.config.ConfigResponse
import com.weibo.xvideo.module.login.LoginInfo
import io.reactivex.Flowable
import retrofit2.http.FieldMap
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query
import retrofit2.http.QueryMap
import retrofit2.http.Url

/**
 * API接口设计
 */
interface Api {

    // 用户建议反馈
    @GET("setting/feedback")
    fun feedBack(@Query("content") content: String, @Query("model") model: String): Flowable<Result>

    // app升级
    @GET
    fun checkAppUpdate(@Url url: String): Flowable<HttpResultExt<AppUpdate>>

    // 获取视频信息流
    @GET("status/list")
    fun getStatusList(@Query("cid") cid: String, @Query("cursor") cursor: String, @Query("count") count: Int): Flowable<HttpResult<StatusListResponse>>

    // 根据lid请求视频详情
    @GET("status/info")
    fun statusInfo(@Query("lid") lid: Long, @Query("sid") sid: String, @Query("type") type: Int, @Query("cid") cid: String): Flowable<HttpResult<StatusResponse>>

    // 点赞
    @GET("like/create")
    fun addLike(@Query("lid") lid: Long, @Query("sid") sid: String, @Query("type") type: Int): Flowable<Result>

    // 取消点赞
    @GET("like/destroy")
    fun cancelLike(@Query("lid") lid: Long, @Query("sid") sid: String, @Query("type") type: Int): Flowable<Result>

    // 登出操作
    @GET("user/logout")
    fun logout(): Flowable<Result>

    // 获取用户信息
    @GET("user/timeline")
    fun getUserInfo(@Query("ouid") uid: Long): Flowable<HttpResult<UserResponse>>

    // 分享数累加
    @GET("status/share")
    fun shareStatus(@Query("lid") lid: Long, @Query("text") text: String, @Query("type") type: Int,
                    @Query("target") target: Int): Flowable<HttpResultExt<Int>>

    // 获取验证码
    @GET("user/captcha")
    fun captcha(@Query("phone") phone: String): Flowable<Result>

    // 登录接口
    @GET("user/login")
    fun login(@Query("phone") phone: String, @Query("captcha") captcha: String): Flowable<HttpResult<LoginInfo>>

    // 获取用户发布视频
    @GET("user/videos")
    fun getUserVideos(@Query("ouid") uid: Long, @Query("cursor") cursor: String, @Query("count") count: Int = 10): Flowable<HttpResult<StatusListResponse>>

    // 获取个人信息
    @GET("user/profile")
    fun getUserProfile(): Flowable<HttpResult<ConfigResponse>>

    // 举报不感兴趣
    @GET("status/uninterest")
    fun uninterestStatus(@Query("lid") lid: Long, @Query("type") type: Int): Flowable<Result>

    // 获取单个视频数据
    @GET("status/detail")
    fun getStatus(@Query("lid") lid: Long, @Query("sid") sid: String, @Query("type") type: Int, @Query("cid") cid: String): Flowable<HttpResult<StatusResponse>>

    // 增加播放量
    @GET("status/view")
    fun viewStatus(@Query("lid") lid: Long, @Query("type") type: Int): Flowable<HttpResultExt<Int>>

    // 上报用户行为
    @FormUrlEncoded
    @POST("report/action")
    fun reportAction(@FieldMap params: Map<String, String>): Flowable<Result>

    // 举报批评视频
    @GET("status/accuse")
    fun accuseStatus(@Query("lid") lid: Long, @Query("uid") uid: Long, @Query("type") type: Int): Flowable<Result>

    // 添加收藏
    @GET("favorite/create")
    fun addFavorite(@Query("lid") lid: Long): Flowable<Result>

    // 删除收藏
    @GET("favorite/destroy")
    fun delFavorite(@Query("lid") lid: Long): Flowable<Result>

    // 收藏列表
    @GET("favorite/list")
    fun getFavoriteList(@Query("cursor") cursor: String, @Query("count") count: Int = 20): Flowable<HttpResult<StatusListResponse>>

    // 获取单个视频评论数据
    @GET("comment/list")
    fun getCommentList(@Query("lid") lid: Long, @Query("cursor") cursor: String, @Query("type") type: Int, @Query("count") count: Int = 20): Flowable<HttpResult<CommentListResponse>>

    // 评论视频
    @GET("comment/create")
    fun addComment(@QueryMap params: Map<String, String>): Flowable<HttpResult<CommentResponse>>

    // 删除评论
    @GET("comment/destroy")
    fun delComment(@Query("lid") lid: Long, @Query("cid") cid: Long, @Query("type") type: Int): Flowable<Result>

    // 获取推荐视频
    @GET("status/similar")
    fun getStatusSimilar(@Query("lid") lid: Long, @Query("type") type: Int, @Query("cid") cid: String, @Query("cursor") cursor: String = "-1", @Query("count") count: Int = 10): Flowable<HttpResult<StatusListResponse>>
}
