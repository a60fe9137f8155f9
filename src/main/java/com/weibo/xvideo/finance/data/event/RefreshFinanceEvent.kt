/*
 * Declares an empty class whose instances carry no data, only their type.
 */
package com.weibo.xvideo.finance.data.event

class RefreshFinanceEvent
