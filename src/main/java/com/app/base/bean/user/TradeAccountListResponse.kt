/*
 * Describes a trading account; ChartUIVM sends its accountId when it loads deals.
 */
package com.app.base.bean.user

data class TradeAccountListResponse(val accountId: String = "", val accountName: String = "")
