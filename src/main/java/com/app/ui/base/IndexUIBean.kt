/*
 * An index row for the UI; its exchange type comes from the exchange, for subscribing to it.
 */
package com.app.ui.base

import com.app.base.bean.type.Exchange
import com.app.base.interfaces.ISubscribeCode

data class IndexUIBean(
    val code: String,
    val name: String,
    val exchange: Exchange,
    override val iSymbolName: String
) : ISubscribeCode {
    override val exchangeType: String get() = exchange.type
}
