/*
 * Releases a chart's trade subscription when a Compose disposable effect is disposed. The
 * subscribe code is an anonymous ISubscribeCode whose getters read ChartUIState each time they are
 * accessed, not once when dispose starts.
 */
package com.app.chart

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import com.app.base.bean.StockBaseBean
import com.app.base.bean.type.Exchange
import com.app.base.interfaces.ISubscribeCode
import com.app.chart.state.ChartUIState
import com.app.socket.SocketManage
import com.app.socket.bean.SubscribeType

class TradeDisposeEffect(
    private val exchange: String,
    private val states: ChartUIState,
    private val stock: MutableState<StockBaseBean>
) : DisposableEffectResult {
    override fun dispose() {
        // US options unsubscribe using the symbol name from ChartUIState. Other exchanges use the
        // symbol id held in stock.
        if (exchange == Exchange.USOption.type) {
            SocketManage.unsubscribe(
                SubscribeType.USOptionTrade(
                    object : ISubscribeCode {
                        override val exchangeType: String
                            get() = states.symbolInfo.exchange.value.type
                        // Returns the symbol id instead of the name while showSymbolIdAsName is
                        // set, so this key follows that display flag.
                        override val iSymbolName: String
                            get() = if (states.showSymbolIdAsName.value) states.symbolInfo.iSymbolId else states.symbolInfo.iSymbolName
                    },
                    listOf(states.symbolInfo.iSymbolName)
                )
            )
        } else {
            SocketManage.unsubscribe(
                SubscribeType.Trade(
                    object : ISubscribeCode {
                        override val exchangeType: String
                            get() = states.symbolInfo.exchange.value.type
                        override val iSymbolName: String
                            get() = if (states.showSymbolIdAsName.value) states.symbolInfo.iSymbolId else states.symbolInfo.iSymbolName
                    },
                    listOf(stock.value.iSymbolId)
                )
            )
        }
    }
}
