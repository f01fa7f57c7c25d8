/*
 * Describes the socket subscriptions. Each subclass is one channel, and SocketManage.send turns it
 * into a command: the subclass name is the channel, stockBaseBean gives code and exchange, and
 * subscribeList and extra are sent as they are. QuoteBean is the decoded body of a quote push.
 */
package com.app.socket.bean

import com.app.base.interfaces.ISubscribeCode
import com.app.chart.TradeBean
import kline.KLineEntity

/** A channel of one stock, named by its class. */
sealed class SubscribeType(
    val stockBaseBean: ISubscribeCode,
    val subscribeList: List<String>,
    val extra: Map<String, String> = emptyMap()
) {
    /**
     * send reads only the list and extra, not klineType.
     */
    class KLine(stockBaseBean: ISubscribeCode, subscribeList: List<String>, val klineType: String, extra: Map<String, String>) :
        SubscribeType(stockBaseBean, subscribeList, extra)

    class USOptionKline(stockBaseBean: ISubscribeCode, subscribeList: List<String>, extra: Map<String, String>) :
        SubscribeType(stockBaseBean, subscribeList, extra)

    class IndexKline(stockBaseBean: ISubscribeCode, subscribeList: List<String>, extra: Map<String, String>) :
        SubscribeType(stockBaseBean, subscribeList, extra)

    /**
     * Trade channels default to an empty list and no extra.
     */
    class Trade(stockBaseBean: ISubscribeCode, subscribeList: List<String> = emptyList()) : SubscribeType(stockBaseBean, subscribeList)

    class USOptionTrade(stockBaseBean: ISubscribeCode, subscribeList: List<String> = emptyList()) : SubscribeType(stockBaseBean, subscribeList)
}

/** A stock's last price, its change against the previous close, and the day's bar. */
data class QuoteBean(
    val last: String? = null,
    val change: String? = null,
    val changeRate: String? = null,
    val kBar: KLineEntity? = null,
    var tradeBean: TradeBean? = null
)
