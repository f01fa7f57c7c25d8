/*
 * Stand-in for the quote and trade servers: a MockWebServer on localhost serving bars, deals and the quote socket
 * (/ws) from stubs/quotes.json. It keeps each client's subscriptions and pushes to new ones.
 */
package stub

import android.content.Context
import com.app.base.bean.WSTradeBean
import com.app.base.utils.mmkv.MMKVHelper
import com.app.chart.TradeBean
import com.app.socket.bean.QuoteBean
import com.google.gson.Gson
import kline.KLineEntity
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import java.io.File
import java.math.BigDecimal
import java.math.RoundingMode
import java.time.Instant
import java.time.ZoneOffset
import java.time.temporal.ChronoUnit
import java.util.Timer
import java.util.concurrent.ConcurrentHashMap
import kotlin.concurrent.schedule

/**
 * Plays the quote and trade servers from a JSON file of recorded trades, each trade read as time,
 * price, size and session. HTTP bar requests and socket subscriptions both build bars by grouping
 * trades into UTC minute, day or Monday-start week buckets. Each socket keeps its own
 * subscriptions, and a subscription is pushed to only when its channel and code are new. A quote
 * is sent at once; trades, a ticker and the last K-line bar follow one second later.
 */
class QuoteServer(dataFile: File = File("stubs/quotes.json")) : Dispatcher() {
    class Symbol(val exchange: String, val symbol: String, val preClose: String, val pe: String, val trades: List<List<String>>)
    class Data(val symbols: List<Symbol>, val deals: List<Map<String, String>>)
    class Command(val op: String, val channel: String, val code: String, val exchange: String, val list: List<String>, val extra: Map<String, String>)

    private val gson = Gson()
    private val data = gson.fromJson(dataFile.readText(), Data::class.java)
    private val clients = ConcurrentHashMap<WebSocket, MutableMap<String, Map<String, String>>>()
    private val timer = Timer(true)
    val server = MockWebServer().also { it.dispatcher = this }

    /** Every client's subscriptions: "channel:subscribeCode" to its extra. */
    fun subscriptions() = clients.values.flatMap { it.entries }.associate { it.key to it.value }

    /** Starts the server and points the app's settings at it. */
    fun start(context: Context) = apply {
        val url = server.url("/").toString()
        context.getSharedPreferences(MMKVHelper.PREFS_NAME, Context.MODE_PRIVATE).edit().putString(MMKVHelper.KEY_BASE_URL, url)
            .putString(MMKVHelper.KEY_QUOTE_BASE_URL, url).putString(MMKVHelper.KEY_SOCKET_URL, url.replace("http", "ws") + "ws").commit()
    }

    private fun symbol(exchange: String, symbol: String) = data.symbols.firstOrNull { it.exchange == exchange && it.symbol == symbol }

    private fun bars(s: Symbol?, klineType: String, session: String): List<KLineEntity> =
        (s?.trades ?: emptyList()).filter { session == "all" || it[3] == session }
            .groupBy { bucket(Instant.parse(it[0]), klineType) }
            .map { (time, trades) ->
                val prices = trades.map { BigDecimal(it[1]) }
                KLineEntity(
                    time, trades.first()[1], prices.max().toPlainString(), prices.min().toPlainString(), trades.last()[1],
                    trades.sumOf { BigDecimal(it[2]) }.toPlainString(),
                    trades.sumOf { BigDecimal(it[1]) * BigDecimal(it[2]) }.toPlainString()
                )
            }

    private fun bucket(time: Instant, klineType: String): Long {
        val day = time.atOffset(ZoneOffset.UTC).toLocalDate()
        return when (klineType) {
            "1m" -> time.truncatedTo(ChronoUnit.MINUTES)
            "1w" -> day.minusDays(day.dayOfWeek.value - 1L).atStartOfDay().toInstant(ZoneOffset.UTC)
            else -> day.atStartOfDay().toInstant(ZoneOffset.UTC)
        }.toEpochMilli()
    }

    private fun change(s: Symbol) = BigDecimal(s.trades.last()[1]) - BigDecimal(s.preClose)

    private fun quote(s: Symbol) = change(s).let { change ->
        QuoteBean(
            s.trades.last()[1], change.toPlainString(),
            (change * BigDecimal(100)).divide(BigDecimal(s.preClose), 2, RoundingMode.HALF_UP).toPlainString(),
            bars(s, "1d", "all").last()
        )
    }

    private fun WebSocket.push(type: String, code: String, data: Any) =
        send(gson.toJson(mapOf("type" to type, "code" to code, "data" to data)))

    private fun WebSocket.pushNew(command: Command) {
        val s = symbol(command.exchange, command.list.first()) ?: return
        if (command.channel.endsWith("Trade")) timer.schedule(pushDelay) {
            s.trades.forEach {
                push("trade", command.code, WSTradeBean(command.code, s.symbol, s.symbol, it[3], it[1], it[2], Instant.parse(it[0]).toEpochMilli()))
            }
            push("ticker", command.code, TradeBean(s.symbol, pe = s.pe, changeValue = change(s).toPlainString()))
        } else {
            push("quote", command.code, quote(s))
            timer.schedule(pushDelay) { push("kline", command.code, bars(s, command.extra["klineType"].orEmpty(), "all").last()) }
        }
    }

    private val socketListener = object : WebSocketListener() {
        override fun onMessage(webSocket: WebSocket, text: String) {
            val command = gson.fromJson(text, Command::class.java)
            val key = "${command.channel}:${command.code}"
            val subscribed = clients.getOrPut(webSocket) { ConcurrentHashMap() }
            if (command.op == "unsub" || command.list.isEmpty()) subscribed.remove(key)
            else if (subscribed.put(key, command.extra) == null) webSocket.pushNew(command)
        }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
            clients.remove(webSocket)
        }
    }

    override fun dispatch(request: RecordedRequest): MockResponse {
        val url = request.requestUrl!!
        fun query(name: String) = url.queryParameter(name).orEmpty()
        // A bar request reads only exchange, code, klineType and session, so the adjust,
        // greyMarket and quoteType values that ApiQuoteService sends change nothing here.
        return when (url.encodedPath) {
            "/ws" -> MockResponse().withWebSocketUpgrade(socketListener)
            "/quote/kline" -> MockResponse().setBody(gson.toJson(bars(symbol(query("exchange"), query("code")), query("klineType"), query("session"))))
            "/trade/deals" -> MockResponse().setBody(gson.toJson(data.deals.filter { deal -> listOf("account", "exchange", "symbol").all { deal[it] == query(it) } }))
            else -> MockResponse().setResponseCode(404)
        }
    }

    /** Pushes wait, as a live server's do, so that a chart that just subscribed is listening. */
    private val pushDelay = 1000L
}
