/*
 * These Robolectric end-to-end tests launch MainActivity against the stub QuoteServer. They read
 * the chart's ChartUIState from its view model and drive the UI with Compose test clicks. Bars and
 * socket pushes arrive asynchronously, so every check polls through until. The stub's subscription
 * map shows which socket channels the app holds, and lastKline reads the query of the latest bar
 * request from the server's request log.
 */
package com.app

import android.content.Intent
import androidx.activity.compose.setContent
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.*
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import com.app.base.bean.type.SymbolType
import com.app.base.bean.type.TradingSessionType
import com.app.base.bean.user.TradeAccountListResponse
import com.app.chart.ChartUI
import com.app.chart.model.ChiefChartType
import com.app.chart.state.ChartUIState
import com.app.chart.vm.ChartUIVM
import kline.KLineEntity
import okhttp3.HttpUrl
import org.junit.Assert.*
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stub.QuoteServer
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class ChartAppTest {
    /**
     * The rule is empty because ActivityScenario launches the activity; the rule is only used to
     * find nodes and wait for idle.
     */
    @get:Rule val rule = createEmptyComposeRule()
    private val app = RuntimeEnvironment.getApplication()
    /**
     * JUnit makes a new instance for each test, so each test gets a fresh server. Starting it
     * writes its URLs into the app's preferences, so it must happen before any launch.
     */
    private val stub = QuoteServer().start(app)
    private lateinit var scenario: ActivityScenario<MainActivity>
    private lateinit var state: ChartUIState
    /**
     * These getters read state at each call, so they follow the state that open assigns.
     */
    private val bars get() = state.kLineData.source.list
    /**
     * This is null until the app subscribes to the AAPL bar channel; after that it is that
     * subscription's extra, such as klineType and adjust.
     */
    private val aaplKline get() = stub.subscriptions()["KLine:US.AAPL"]

    private fun open(exchange: String = "US", symbol: String = "AAPL", extras: Intent.() -> Unit = {}) {
        scenario = ActivityScenario.launch(Intent(app, MainActivity::class.java).putExtra("exchange", exchange).putExtra("symbol", symbol).apply(extras))
        // The key must match the one the activity's view model is stored under; otherwise
        // ViewModelProvider creates a new, unrelated instance.
        scenario.onActivity { state = ViewModelProvider(it)["false", ChartUIVM::class.java].uiModel.state }
        // open returns only after the first bars have loaded, so each test starts from a filled
        // chart.
        until { bars.isNotEmpty() }
    }

    private fun until(condition: () -> Boolean) {
        // It polls up to 300 times, each time idling plus 30 ms (roughly 9 s or more), then fails
        // the test.
        repeat(300) {
            if (condition()) return
            rule.waitForIdle()
            Thread.sleep(30)
        }
        fail("condition not met")
    }

    private fun host(content: @Composable () -> Unit) {
        // This replaces the activity's content so that ChartUI parameters can come from test-side
        // state, then waits for bars again.
        scenario.onActivity { it.setContent(content = content) }
        rule.waitForIdle()
        until { bars.isNotEmpty() }
    }

    private fun click(text: String) = rule.onNodeWithText(text).performClick()

    /**
     * The URL is kept across calls, because takeRequest removes requests from the queue; a later
     * call with no new requests still returns the last bar URL.
     */
    private var lastKline: HttpUrl? = null

    /** A query parameter of the last bar request. */
    private fun lastKline(name: String): String? {
        // A zero timeout makes takeRequest return null once the queue is empty, which ends the
        // sequence without blocking.
        generateSequence { stub.server.takeRequest(0, TimeUnit.SECONDS) }.forEach {
            if (it.path!!.startsWith("/quote/kline")) lastKline = it.requestUrl
        }
        return lastKline?.queryParameter(name)
    }

    @After
    fun close() = scenario.close()

    @Test
    fun startOpensChartOnServedSymbolAndSocket() {
        open("USOption", "C200")
        assertEquals(listOf("5.40"), bars.map { it.open })
        // An option symbol subscribes its own USOption bar and trade channels, not the stock
        // channel names.
        until { stub.subscriptions().keys == setOf("USOptionKline:USOption.C200", "USOptionTrade:USOption.C200") }
    }

    @Test
    fun chartSubscribesKlineWithTypeAndAdjustAndTakesLiveBar() {
        open()
        // The default subscription asks for daily bars with no adjustment.
        until { aaplKline == mapOf("klineType" to "1d", "adjust" to "none") }
        until { bars.last().volume == "2800" } // the live bar counts every session's trades
    }

    @Test
    fun symbolSwitchMovesChannelsAndSetsHongKongPointCount() {
        open()
        // Changing args recomposes the hosted ChartUI with a new exchange, symbol and grey-market
        // flag.
        val args = mutableStateOf(Triple("US", "AAPL", false))
        host { ChartUI(args.value.first, args.value.second, null, isTrade = false, isGreyMarket = args.value.third) }
        args.value = Triple("HK", "00700", false)
        // The switch must move both channels to HK.00700 and drop the AAPL ones before the HK bars
        // arrive.
        until { stub.subscriptions().keys == setOf("KLine:HK.00700", "Trade:HK.00700") && bars.firstOrNull()?.open == "401.000" }
        assertEquals(331, state.pointCount.value)
        args.value = Triple("HK", "HSI", true)
        until { bars.firstOrNull()?.open == "20100.5" }
        assertEquals(135, state.pointCount.value)
    }

    @Test
    fun sessionDialogReloadsChart() {
        open()
        // Clicking the current session label opens the session dialog. Choosing All day must
        // change the state and reload bars that include every session's trades.
        click("Intraday")
        click("All day")
        assertEquals(TradingSessionType.AllTime, state.tradingSession.value)
        until { bars.firstOrNull()?.volume == "2502300" }
    }

    @Test
    fun periodDialogResubscribesAndReloads() {
        open()
        click("Day")
        click("Week")
        // Week must resubscribe with 1w and reload; this data yields a single weekly bar.
        until { aaplKline?.get("klineType") == "1w" && bars.size == 1 }
    }

    @Test
    fun settingsDialogSetsAdjustTypeHeightAndShares() {
        open()
        click("Settings")
        rule.onNodeWithText("Week: true, clock: true").assertExists()
        click("Forward")
        until { aaplKline?.get("adjust") == "forward" }
        click("Settings")
        click("Line")
        assertEquals(ChiefChartType.Line, state.chiefChartType.value)
        click("Settings")
        click("Share")
        // Robolectric records the chooser intent that Share starts instead of showing it.
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(app).nextStartedActivity.action)
        click("Close")
        assertEquals(false, state.showSettingDialog.value)
    }

    @Test
    fun dealMarkOpensDealsInExchangeTime() {
        open()
        host { ChartUI("US", "AAPL", TradeAccountListResponse("A1"), isTrade = false) }
        // Passing an account loads its deals, which the stub filters by account, exchange and
        // symbol.
        until { state.tradeState.value.size == 2 }
        click("B")
        rule.onNodeWithText("BUY 10 @ 201.00  2026-12-14 09:31:00").assertExists()
        click("Order")
        val intent = shadowOf(app).nextStartedActivity
        // Order starts the deal-order action with the deal's price and closes the deal dialog.
        assertEquals("com.app.action.DEAL_ORDER" to "201.00", intent.action to intent.getStringExtra("price"))
        assertEquals(false, state.showDealDialog.value)
    }

    @Test
    fun longPressShowsCrossHairAndPassesBar() {
        open()
        val isTrade = mutableStateOf(false)
        var picked: KLineEntity? = null
        host { ChartUI("US", "AAPL", null, isTrade = isTrade.value, eventAction = { bar -> picked = bar }) }
        // A long press near the left edge selects the first bar, which ChartUI passes to
        // eventAction.
        rule.onNodeWithTag("chart").performTouchInput { longClick(centerLeft) }
        until { picked == bars.first() }
        rule.onNodeWithText("O 201.00  H 203.50  L 201.00  C 202.00").assertExists()
        // The popup appears only after isTrade becomes true.
        rule.onNode(isPopup()).assertDoesNotExist()
        isTrade.value = true
        rule.onNode(isPopup()).assertExists()
    }

    @Test
    fun quoteAndTickerUpdateQuote() {
        open()
        until { state.quote.value?.tradeBean != null }
        val quote = state.quote.value!!
        // last and kBar come from the stub's quote push; pe arrives later with its ticker push.
        assertEquals(listOf("205.00", "31.20", "204.00", "200.00"), listOf(quote.last, quote.tradeBean?.pe, quote.tradeBean?.open, quote.kBar?.close))
    }

    @Test
    fun tradesOfSessionGoNewestFirst() {
        open()
        until { state.tradeRecords.items.size == 5 }
        // The trade list shows the newest trade first.
        assertEquals(listOf("198.00", "204.00", "202.00", "203.50", "201.00"), state.tradeRecords.items.map { it.price })
    }

    @Test
    fun leavingDropsChannels() {
        open()
        // There are two channels, one for bars and one for trades.
        until { stub.subscriptions().size == 2 }
        scenario.close()
        // Closing the activity must clear them; the stub drops entries on unsub, an empty list or
        // a socket failure.
        until { stub.subscriptions().isEmpty() }
    }

    @Test
    fun accountIndexGreyMarketAndQuoteTypeReload() {
        // An INDEX symbol type makes the app subscribe the IndexKline channel instead of KLine.
        open("HK", "HSI") { putExtra("symbolType", SymbolType.INDEX.name) }
        until { "IndexKline:HK.HSI" in stub.subscriptions() }
        val account = mutableStateOf<TradeAccountListResponse?>(null)
        val grey = mutableStateOf(false)
        val quoteType = mutableStateOf<String?>(null)
        host { ChartUI("US", "AAPL", account.value, quoteType = quoteType.value, isTrade = false, isGreyMarket = grey.value) }
        account.value = TradeAccountListResponse("A1")
        until { state.tradeState.value.size == 2 }
        grey.value = true
        // Turning on grey market, and later setting a quote type, must each trigger a new bar
        // request that carries the value as a query parameter.
        until { lastKline("greyMarket") == "true" }
        quoteType.value = "delayed"
        until { lastKline("quoteType") == "delayed" }
    }
}
