/*
 * Bundles a WithdrawResponse with an Int amount as one immutable value.
 */
package com.weibo.xvideo.finance.data.event

import com.weibo.xvideo.finance.data.response.WithdrawResponse

data class WithdrawResultEvent(val result: WithdrawResponse, val money: Int)
