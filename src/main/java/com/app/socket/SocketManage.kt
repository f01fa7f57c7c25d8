/*
 * Keeps one WebSocket to the quote server, whose URL comes from MMKVHelper, and sends subscribe
 * and unsubscribe commands as JSON. Each incoming message is parsed on the socket's thread and
 * then dispatched on the main thread by type: quotes go into quoteCache by code, bars and trades
 * into shared flows, and tickers onto the bus. connect must run first, because send does nothing
 * while there is no socket.
 */
package com.app.socket

import android.os.Handler
import android.os.Looper
import androidx.compose.runtime.mutableStateMapOf
import com.app.base.bean.WSTradeBean
import com.app.base.bus.Bus
import com.app.base.utils.mmkv.MMKVHelper
import com.app.chart.TradeBean
import com.app.net.RetrofitFactory
import com.app.socket.bean.QuoteBean
import com.app.socket.bean.SubscribeType
import com.google.gson.Gson
import com.google.gson.JsonElement
import kline.KLineEntity
import kotlinx.coroutines.flow.MutableSharedFlow
import okhttp3.Request
import okhttp3.WebSocket
import okhttp3.WebSocketListener

/** The quote socket: sends {op, channel, code, exchange, list, extra}, gets {type, code, data}. */
object SocketManage {
    /**
     * The parsed frame: type picks the handler, code is the subscribe key, and data is decoded
     * later into that handler's bean.
     */
    private class Message(val type: String, val code: String, val data: JsonElement)

    private val gson = Gson()
    private var socket: WebSocket? = null
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * A Compose state map, so UI that reads a code's quote redraws when a push replaces it.
     */
    val quoteCache = mutableStateMapOf<String, QuoteBean>()

    /**
     * No replay: a push emitted before anything collects is lost. Once a collector falls behind
     * and the buffer is full, tryEmit fails and the push is dropped.
     */
    val klineFlow = MutableSharedFlow<Pair<String, KLineEntity>>(extraBufferCapacity = 256)
    val tradeFlow = MutableSharedFlow<WSTradeBean>(extraBufferCapacity = 1024)

    fun connect() {
        // Cancels any earlier socket, so a second connect leaves only one connection.
        socket?.cancel()
        val request = Request.Builder().url(MMKVHelper.getSocketUrl()).build()
        socket = RetrofitFactory.getOkHttpClient.newWebSocket(request, object : WebSocketListener() {
            override fun onMessage(webSocket: WebSocket, text: String) {
                val message = gson.fromJson(text, Message::class.java)
                // Handled on the main thread, where the chart reads them.
                mainHandler.post {
                    // Unknown types are ignored.
                    when (message.type) {
                        "quote" -> quoteCache[message.code] = gson.fromJson(message.data, QuoteBean::class.java)
                        "kline" -> klineFlow.tryEmit(message.code to gson.fromJson(message.data, KLineEntity::class.java))
                        "trade" -> tradeFlow.tryEmit(gson.fromJson(message.data, WSTradeBean::class.java))
                        "ticker" -> Bus.with("WS_TRADE_BEAN").post(gson.fromJson(message.data, TradeBean::class.java))
                    }
                }
            }
        })
    }

    /** A subscription with an empty list clears the channel. */
    fun send(type: SubscribeType, isUnSubCommand: Boolean = false) {
        // channel is the subclass name, such as "KLine" or "Trade", and code is the stock's
        // subscribe key, such as "US.AAPL".
        val command = mapOf(
            "op" to if (isUnSubCommand) "unsub" else "sub",
            "channel" to type::class.simpleName,
            "code" to type.stockBaseBean.subscribeCode,
            "exchange" to type.stockBaseBean.exchangeType,
            "list" to type.subscribeList,
            "extra" to type.extra
        )
        socket?.send(gson.toJson(command))
    }

    /**
     * Sends the same fields as the subscription with op "unsub".
     */
    fun unsubscribe(type: SubscribeType) = send(type, isUnSubCommand = true)
}
