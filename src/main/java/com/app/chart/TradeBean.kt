package com.app.chart

import com.app.base.utils.kt.formatPrice

/** A ticker event of one instrument, posted on the bus key WS_TRADE_BEAN. */
data class TradeBean(
    val instrumentId: String = "",
    var open: String? = null,
    var pe: String? = null,
    val changeValue: String = ""
)

object ToolUtils {
    fun getPrice(price: String): String = price.formatPrice()
}
