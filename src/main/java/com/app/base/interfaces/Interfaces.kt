/*
 * Contracts shared by the quote beans: a label for choosers, the key for socket subscriptions, and
 * the reads a live quote offers for its price, change and state.
 */
package com.app.base.interfaces

import com.app.base.bean.type.Exchange
import com.app.base.bean.type.RealTimeState
import java.math.BigDecimal

interface IShowName {
    val showName: String
}

/** Subscriptions and pushes of the quote socket are keyed by subscribeCode. */
interface ISubscribeCode {
    val exchangeType: String
    val iSymbolName: String
    /**
     * For example, exchangeType "US" and iSymbolName "AAPL" give "US.AAPL"; ChartUIVM matches
     * K-line pushes against this key.
     */
    val subscribeCode: String get() = "$exchangeType.$iSymbolName"
}

interface IRealTime {
    val riseDrop: String
    fun isTrading(): Boolean
    fun isNullData(): Boolean
    fun getCurrentPrice(): String
    fun getOriginCurrentPrice(): String?
    fun getRiseDropValue(): BigDecimal
    fun getRiseDropValueStr(): String
    fun getITst(): String
    fun getExchange(): Exchange
    fun obtainState(): RealTimeState
}
