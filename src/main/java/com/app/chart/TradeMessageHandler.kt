/*
 * Applies an incoming websocket trade to the chart's trade lists when the trade belongs to the
 * displayed stock and trading session, keeping the newest first.
 */
package com.app.chart

import androidx.compose.runtime.MutableState
import com.app.base.bean.StockBaseBean
import com.app.base.bean.WSTradeBean
import com.app.base.bean.type.Exchange
import com.app.base.bean.type.TradingSessionType
import com.app.chart.state.ChartUIState

class TradeMessageHandler(private val stock: MutableState<StockBaseBean>, private val states: ChartUIState) {
    suspend operator fun invoke(bean: WSTradeBean) {
        // Messages from another subscription are ignored. After that, either a matching symbol id
        // or a matching symbol name accepts the trade.
        if (bean.subscribeCode != stock.value.subscribeCode) return
        if (bean.iSymbolId == states.symbolInfo.iSymbolId || bean.iSymbolName == states.symbolInfo.iSymbolName) {
            // 按交易时段过滤；全时段、港股和美股期权不过滤
            if (bean.tradeSessionType == states.tradingSession.value.sessionCode || states.tradingSession.value == TradingSessionType.AllTime || states.symbolInfo.exchange.value == Exchange.HK || states.symbolInfo.exchange.value == Exchange.USOption) {
                // Inserting at index 0 keeps the newest trade first, and setting updated signals
                // observers. The detail list is filled only while the detail view is visible, so
                // it lacks trades that arrive while the view is hidden.
                states.tradeRecords.items.add(0, bean)
                states.tradeRecords.updated.value = true
                if (states.isDetailVisible.value) {
                    states.detailTradeRecords.items.add(0, bean)
                    states.detailTradeRecords.updated.value = true
                }
            }
        }
    }
}
