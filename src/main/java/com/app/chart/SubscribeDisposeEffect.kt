/*
 * Unsubscribes a chart's socket feeds when a Compose disposable effect is disposed: the given
 * subscription, plus a trade feed chosen by exchange.
 */
package com.app.chart

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import com.app.base.bean.StockBaseBean
import com.app.base.bean.type.Exchange
import com.app.socket.SocketManage
import com.app.socket.bean.SubscribeType

class SubscribeDisposeEffect(
    private val subscribeType: SubscribeType,
    private val exchange: String,
    private val stock: MutableState<StockBaseBean>
) : DisposableEffectResult {
    override fun dispose() {
        SocketManage.unsubscribe(subscribeType)
        // US options unsubscribe the trade feed by symbol name and other exchanges by symbol id.
        // The stock value is read when dispose runs, so it is the latest one.
        if (exchange == Exchange.USOption.type) {
            SocketManage.unsubscribe(
                SubscribeType.USOptionTrade(
                    stock.value,
                    listOf(stock.value.iSymbolName)
                )
            )
        } else {
            SocketManage.unsubscribe(
                SubscribeType.Trade(
                    stock.value,
                    listOf(stock.value.iSymbolId)
                )
            )
        }
    }
}
