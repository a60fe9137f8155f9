/*
 * Declares the finance HTTP endpoints for coins, wallet, withdrawal, sign-in, invitations and
 * bonus, from which Retrofit generates the implementation. Every call is a GET that sends its
 * arguments as query parameters and returns a Flowable of HttpResult wrapping a response type.
 * Paged lists take a cursor string from the caller and a count that defaults to 10.
 */
package com.weibo.xvideo.finance.common

import com.weibo.xvideo.common.net.HttpResult
import com.weibo.xvideo.finance.data.entity.SignInfo
import com.weibo.xvideo.finance.data.response.BonusHomeResponse
import com.weibo.xvideo.finance.data.response.CoinListResponse
import com.weibo.xvideo.finance.data.response.FillInvitationResponse
import com.weibo.xvideo.finance.data.response.InvitationHomeResponse
import com.weibo.xvideo.finance.data.response.InvitationListResponse
import com.weibo.xvideo.finance.data.response.MoneyListResponse
import com.weibo.xvideo.finance.data.response.SignInResponse
import com.weibo.xvideo.finance.data.response.WalletHomeResponse
import com.weibo.xvideo.finance.data.response.WithdrawHomeResponse
import com.weibo.xvideo.finance.data.response.WithdrawResponse
import io.reactivex.Flowable
import retrofit2.http.GET
import retrofit2.http.Query

interface FinanceApi {
    @GET("coin/list")
    fun coinList(
            @Query("cursor") cursor: String,
            @Query("count") count: Int = 10
    ): Flowable<HttpResult<CoinListResponse>>

    @GET("wallet/home")
    fun walletHome(
            @Query("count") count: Int = 10
    ): Flowable<HttpResult<WalletHomeResponse>>

    @GET("money/info")
    fun moneyInfo(): Flowable<HttpResult<WithdrawHomeResponse>>

    /**
     * Withdrawal is a GET too, so key, money and type all travel in the query string; key and
     * money share names with WithdrawMoney fields, type with WithdrawType.
     */
    @GET("money/withdraw")
    fun moneyWithdraw(
            @Query("key") key: Int,
            @Query("money") money: Int,
            @Query("type") type: Int
    ): Flowable<HttpResult<WithdrawResponse>>

    @GET("money/list")
    fun moneyList(
            @Query("cursor") cursor: String,
            @Query("count") count: Int = 10
    ): Flowable<HttpResult<MoneyListResponse>>

    /**
     * Unlike the other calls, this returns the SignInfo entity directly rather than a response
     * class.
     */
    @GET("signin/list")
    fun signList(): Flowable<HttpResult<SignInfo>>

    @GET("user/signin")
    fun userSign(): Flowable<HttpResult<SignInResponse>>

    @GET("invitation/home")
    fun invitationHome(
            @Query("count") count: Int = 10
    ): Flowable<HttpResult<InvitationHomeResponse>>

    @GET("invitation/list")
    fun invitationList(
            @Query("type") type: Int,
            @Query("cursor") cursor: String,
            @Query("count") count: Int = 10
    ): Flowable<HttpResult<InvitationListResponse>>

    /**
     * The Kotlin parameter is named cursor, but its value is sent as the code query parameter.
     */
    @GET("invitation/accept")
    fun fillInvitation(
            @Query("code") cursor: String
    ): Flowable<HttpResult<FillInvitationResponse>>

    @GET("bonus/home")
    fun bonusHome(): Flowable<HttpResult<BonusHomeResponse>>
}
