/*
 * These are unit tests of beans and helpers: snapshot JSON parsing and merging, the
 * locale-dependent big-value formatter, the filtering of trade ticks by stock and session, and the
 * settings and interceptors of the HTTP client.
 */
package com.app

import androidx.compose.runtime.mutableStateOf
import com.app.base.bean.ChainSnapshotBean
import com.app.base.bean.StockBaseBean
import com.app.base.bean.WSTradeBean
import com.app.base.bean.type.TradingSessionType
import com.app.chart.TradeMessageHandler
import com.app.chart.state.ChartUIState
import com.app.chart.util.BigValueFormatter
import com.app.net.RetrofitFactory
import com.google.gson.Gson
import kotlinx.coroutines.runBlocking
import okhttp3.Interceptor
import org.junit.Assert.*
import org.junit.Test
import java.util.Locale

class BaseTest {
    @Test
    fun snapshotParsesLongAndShortKeysAndShowsPrice() {
        // The JSON uses short keys (s, chp, bidVolume). The assertion shows that they fill the
        // first constructor field, changeRate and bidVol.
        val short = Gson().fromJson("""{"s":"C200","last":"5.4","change":"0.4","chp":"8","bidVolume":"3"}""", ChainSnapshotBean::class.java)
        assertEquals(ChainSnapshotBean("C200", last = "5.4", change = "0.4", changeRate = "8", bidVol = "3"), short)
        // Worked values: last 5.4 shows as 5.40, change 0.4 gains a plus sign and two decimals,
        // and rate 8 becomes +8.00%.
        assertEquals(listOf("5.40", "+0.40", "+8.00%"), listOf(short.getCurrentPrice(), short.getRiseDropValueStr(), short.riseDrop))
    }

    @Test
    fun snapshotMergesOnlyItsFieldsAndKeepsNulls() {
        // Each up* merge copies only its own group of fields from the newer bean and skips null
        // values. Here the first field, the position and the open always stay as in old.
        val old = ChainSnapshotBean("X", bidPrice = "1", askPrice = "2", last = "5", high = "6", position = "10", premium = "0.1")
        val new = ChainSnapshotBean("Y", bidPrice = "1.1", askPrice = null, last = "5.5", high = null, position = "0", premium = "0.2", open = "9")
        // upOrders takes the bid 1.1 but ignores the null ask.
        assertEquals(old.copy(bidPrice = "1.1"), old.upOrders(new))
        // upSnapshot takes last but not the null high, the position "0" or the open "9".
        assertEquals(old.copy(last = "5.5"), old.upSnapshot(new))
        // upHttpData takes the bid, last and premium together.
        assertEquals(old.copy(bidPrice = "1.1", last = "5.5", premium = "0.2"), old.upHttpData(new))
        // A null update returns the very same instance, not a copy.
        assertSame(old, old.upHttpData(null))
    }

    @Test
    fun bigValuesTakeTheLocaleUnitsInBothMembers() {
        val formatter = BigValueFormatter()
        // Locale.setDefault changes JVM-wide state, so finally restores US for later tests even
        // when an assertion fails.
        try {
            Locale.setDefault(Locale.SIMPLIFIED_CHINESE)
            // 123456789 is about 1.23 hundred-million, shown with the simplified unit. 15000 below
            // is 1.50 ten-thousand, shown with the traditional unit.
            assertEquals("1.23亿", formatter.formatDouble(123456789.0))
            Locale.setDefault(Locale.TRADITIONAL_CHINESE)
            assertEquals("1.50萬", formatter.formatFloat(15000f))
            Locale.setDefault(Locale.US)
            // In the US locale, -1500 gives -1.50K and 1234567890000 gives 1.23T. Values under a
            // thousand keep two decimals, text that is not a number comes back unchanged, and null
            // gives an empty string.
            assertEquals(listOf("-1.50K", "1.23T", "999.00", "abc", ""), listOf(
                formatter.formatFloat(-1500f), formatter.formatString("1234567890000", true), formatter.formatDouble(999.0),
                formatter.formatString("abc", true), formatter.formatDouble(null)
            ))
        } finally {
            Locale.setDefault(Locale.US)
        }
    }

    @Test
    fun tradeTicksKeepStockAndSession() = runBlocking {
        val state = ChartUIState().apply { symbolInfo.symbol.value = "AAPL" }
        val handler = TradeMessageHandler(mutableStateOf(StockBaseBean("AAPL", "US", "")), state)
        // Before the detail pane is visible, the pre-market tick is dropped and the MSFT tick does
        // not match the chart's stock.
        handler(WSTradeBean("US.AAPL", "AAPL", "AAPL", "intraday"))
        handler(WSTradeBean("US.AAPL", "AAPL", "AAPL", "pre"))
        handler(WSTradeBean("US.MSFT", "MSFT", "MSFT", "intraday"))
        state.isDetailVisible.value = true
        state.tradingSession.value = TradingSessionType.AllTime
        // With the session set to AllTime and the detail pane visible, the after-hours tick goes
        // first in tradeRecords and is the only tick in detailTradeRecords.
        handler(WSTradeBean("US.AAPL", "AAPL", "AAPL", "after"))
        assertEquals(listOf("after", "intraday"), state.tradeRecords.items.map { it.tradeSessionType })
        assertEquals(listOf("after"), state.detailTradeRecords.items.map { it.tradeSessionType })
    }

    @Test
    fun clientHasTimeoutsLimitsAndInterceptors() {
        // This pass-through interceptor only checks that entries added to
        // RetrofitFactory.interceptor reach clients built afterwards.
        val interceptor = Interceptor { it.proceed(it.request()) }
        RetrofitFactory.interceptor.add(interceptor)
        val client = RetrofitFactory.buildOkHttpClient()
        // The client uses a 15 s connect timeout and a 30 s read timeout, and its dispatcher
        // allows 100 concurrent requests, 20 per host.
        assertEquals(listOf(15_000, 30_000, 100, 20), listOf(client.connectTimeoutMillis, client.readTimeoutMillis, client.dispatcher.maxRequests, client.dispatcher.maxRequestsPerHost))
        assertTrue(interceptor in client.interceptors)
    }
}
