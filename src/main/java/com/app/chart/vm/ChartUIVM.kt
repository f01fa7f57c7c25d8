/*
 * Owns the chart state and wires its callbacks. Choosing a session, period, adjust method, chart
 * type or height updates the state and closes the dialog; a period or adjust change also reloads
 * the bars. refreshChart loads the bars over HTTP, then K-line pushes from SocketManage and prices
 * from onQuote keep the last bar current. refreshStock drops the previous stock's data and loads
 * the selected account's deals. Deal actions and sharing leave the chart as Intents started from
 * the application context.
 */
package com.app.chart.vm

import android.content.Intent
import androidx.compose.runtime.MutableState
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.app.base.bean.StockBaseBean
import com.app.base.utils.mmkv.MMKVHelper
import com.app.chart.model.toAdjustValue
import com.app.chart.state.ChartEventAction
import com.app.chart.state.ChartUIState
import com.app.net.RetrofitFactory
import com.app.socket.SocketManage
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Pairs the state with its callbacks so the UI takes both together.
 */
class UiModel(val state: ChartUIState, val action: ChartEventAction)

class ChartUIVM : ViewModel() {
    val uiModel = UiModel(ChartUIState(), ChartEventAction())
    private val state = uiModel.state
    /**
     * The running bar load. Each new load cancels it, so a slower, older response cannot overwrite
     * newer bars.
     */
    private var chartJob: Job? = null
    /**
     * Both branches read the same symbol text, so isIndex does not change the value.
     */
    private val stockCode get() = if (state.isIndex.value) state.symbolInfo.iSymbolName else state.symbolInfo.iSymbolId
    /**
     * The live state list itself, so writes here redraw the chart.
     */
    private val bars get() = state.kLineData.source.list

    init {
        uiModel.action.apply {
            // A choice sets its state and closes its dialog.
            onTradingSessionSelect = { choose(state.tradingSession, it, state.showTradingSessionDialog) }
            onRefresh = ::refreshChart
            // Period and adjust change what the server returns, so they reload. Chart type and
            // height only change the drawing.
            onTimePeriodSelect = { choose(state.timePeriod, it, state.showTimeRangeDialog, reload = true) }
            onAdjustMethodSelect = { choose(state.adjustMethod, it, state.showSettingDialog, reload = true) }
            onChiefChartTypeSelect = { choose(state.chiefChartType, it, state.showSettingDialog) }
            onChartHeightSelect = { choose(state.chartHeight, it, state.showSettingDialog) }
            onSettingShow = { state.showSettingDialog.value = it }
            // Flips the flag, so the same callback both opens and closes the settings dialog.
            onSettingTrigger = { state.showSettingDialog.value = !state.showSettingDialog.value }
            // Shares the symbol and last price as plain text through the system chooser, for
            // example "AAPL 187.5". With no quote, the text is the symbol and a space.
            onShare = {
                val text = "${state.symbolInfo.symbol.value} ${state.quote.value?.last.orEmpty()}"
                startActivity(Intent.createChooser(Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text), null))
            }
            onDealClose = { state.showDealDialog.value = false }
            // Reads onDealClose, which was already assigned on the line above, so dismissing does
            // the same as Close; these two lines must stay in this order.
            onDealDismiss = onDealClose
            onDealOption = { handDealOn("com.app.action.DEAL_OPTION") }
            onDealOrder = { handDealOn("com.app.action.DEAL_ORDER") }
            // An account change empties the deals, and reloading fetches them for the current
            // account.
            onAccountChange = { state.tradeState.value = emptyList() }
            onAccountReload = ::loadDeals
            // The last bar closes at the quote's price, widened to it.
            onQuote = { quote ->
                val last = bars.lastOrNull()
                val price = quote.last?.toBigDecimalOrNull()
                if (last != null && price != null) bars[bars.lastIndex] = last.copy(
                    close = quote.last,
                    high = maxOf(price, last.high!!.toBigDecimal()).toPlainString(),
                    low = minOf(price, last.low!!.toBigDecimal()).toPlainString()
                )
            }
        }
        // A live bar replaces the last bar of its time or follows it.
        viewModelScope.launch {
            // Collection lives in viewModelScope and ends when the view model is cleared.
            SocketManage.klineFlow.collect { (code, bar) ->
                val last = bars.lastOrNull()
                // Pushes are ignored until bars have loaded, and unless their code equals this
                // stock's subscribe key, such as "US.AAPL". The empty name plays no part in the
                // key.
                if (last == null || code != StockBaseBean(stockCode, state.symbolInfo.exchange.value.type, "").subscribeCode) return@collect
                // A push with the same time replaces the forming bar, and a later time appends a
                // new bar. An earlier time is dropped.
                if (bar.time == last.time) bars[bars.lastIndex] = bar else if (bar.time > last.time) bars.add(bar)
            }
        }
    }

    /**
     * Closing the dialog before the reload means the choice takes effect at once, even while the
     * bars are still loading.
     */
    private fun <T> choose(choice: MutableState<T>, value: T, dialog: MutableState<Boolean>, reload: Boolean = false) {
        choice.value = value
        dialog.value = false
        if (reload) refreshChart()
    }

    /** Loads the bars that the state asks for. */
    fun refreshChart() {
        // Stops the previous load before a new one starts.
        chartJob?.cancel()
        chartJob = viewModelScope.launch {
            // runCatching also catches cancellation and request failures, and both end the job
            // without touching the bars.
            val list = runCatching {
                RetrofitFactory.apiQuoteService.kline(
                    state.symbolInfo.exchange.value.type, stockCode, state.timePeriod.value.type, state.tradingSession.value.sessionCode,
                    state.adjustMethod.value.toAdjustValue(), state.isGreyMarket.value, state.quoteType.value
                )
            }.getOrNull() ?: return@launch
            // The bars are cleared and refilled only after a successful response, so a failed load
            // keeps the old bars.
            bars.clear()
            bars.addAll(list)
            state.kLineData.source.isReset.value = false
        }
    }

    /** Drops what belongs to the old stock and loads the account's deals of the new one. */
    fun refreshStock() {
        // Clears the quote, both record lists and the deals before the new stock's deals arrive.
        state.quote.value = null
        state.tradeRecords.items.clear()
        state.detailTradeRecords.items.clear()
        state.tradeState.value = emptyList()
        loadDeals()
    }

    private fun loadDeals() {
        // With no account, nothing loads and tradeState keeps its value.
        val account = state.account.value ?: return
        viewModelScope.launch {
            // A failed request keeps the previous deals.
            state.tradeState.value = runCatching {
                RetrofitFactory.apiTradeService.deals(account.accountId, state.symbolInfo.exchange.value.type, stockCode)
            }.getOrNull() ?: return@launch
        }
    }

    /**
     * The view model holds the application context rather than an activity, so
     * FLAG_ACTIVITY_NEW_TASK is added to start the activity.
     */
    private fun startActivity(intent: Intent) = MMKVHelper.context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))

    /** The deal screens belong to the host: the deal's stock and price go to it as an Intent. */
    private fun handDealOn(action: String) {
        // The dialog closes before the app is handed to the host.
        state.showDealDialog.value = false
        val intent = Intent(action).putExtra("exchange", state.symbolInfo.exchange.value.type).putExtra("symbol", stockCode)
        // toPlainString avoids exponent notation, so 10.5 is sent as "10.5".
        startActivity(intent.putExtra("price", state.dealPrice.value.toPlainString()))
    }
}
