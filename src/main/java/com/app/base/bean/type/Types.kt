/*
 * Enums for exchanges, symbol kinds, trading sessions and real-time states. An exchange's type and
 * a session's sessionCode are the strings ChartUIVM sends to the quote server.
 */
package com.app.base.bean.type

import com.app.base.interfaces.IShowName

enum class Exchange(val type: String) {
    US("US"), HK("HK"), USOption("USOption")
}

/** An unknown exchange type falls back to US. */
fun String.typeToExchange(): Exchange = Exchange.entries.firstOrNull { it.type == this } ?: Exchange.US

enum class SymbolType { STOCK, INDEX }

/**
 * showName labels the session chooser in the chart overlay.
 */
enum class TradingSessionType(val sessionCode: String, override val showName: String) : IShowName {
    TradingBefore("pre", "Pre-market"),
    IntraDay("intraday", "Intraday"),
    TradingAfter("after", "After-hours"),
    AllTime("all", "All day")
}

enum class RealTimeState { UNKNOWN, TRADING, CLOSED }
