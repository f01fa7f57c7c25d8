package com.app.base.bean

import com.app.base.interfaces.ISubscribeCode

/** The code is both the id and the name. */
data class StockBaseBean(
    val iSymbolId: String,
    override val exchangeType: String,
    val name: String
) : ISubscribeCode {
    override val iSymbolName: String get() = iSymbolId
}

/** A trade tick pushed by the quote socket. */
data class WSTradeBean(
    val subscribeCode: String = "",
    val iSymbolId: String = "",
    val iSymbolName: String = "",
    val tradeSessionType: String = "",
    val price: String = "",
    val volume: String = "",
    val time: Long = 0
)

/** A chart period; type is the klineType sent to the quote server. */
enum class TimePeriod(val type: String) {
    Intraday("1m"), Day("1d"), Week("1w")
}

/** The adjust method applies to day and week bars. */
fun TimePeriod.showEx() = this != TimePeriod.Intraday
