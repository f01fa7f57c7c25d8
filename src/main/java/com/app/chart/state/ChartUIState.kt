/*
 * Holds the chart screen's observable Compose state, grouped by concern: the symbol, the bars and
 * selection, the session and period choosers, the display settings, the account's deals and the
 * trade records. ChartUIVM writes these fields and the composables read them, so a write redraws
 * whatever reads it. ChartEventAction carries the callbacks the UI calls; each stays null until it
 * is set.
 */
package com.app.chart.state

import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import com.app.base.bean.TimePeriod
import com.app.base.bean.WSTradeBean
import com.app.base.bean.type.Exchange
import com.app.base.bean.type.TradingSessionType
import com.app.base.bean.user.TradeAccountListResponse
import com.app.chart.model.ChartAdjustMethod
import com.app.chart.model.ChartHeight
import com.app.chart.model.ChiefChartType
import com.app.net.api.trade.service.DealBean
import com.app.socket.bean.QuoteBean
import kline.KLineEntity
import java.math.BigDecimal

class SymbolInfo {
    val symbol = mutableStateOf("")
    val exchange = mutableStateOf(Exchange.US)
    /**
     * The id and the name both return the symbol text, so ChartUIVM's stockCode is the same either
     * way.
     */
    val iSymbolId: String get() = symbol.value
    val iSymbolName: String get() = symbol.value
}

class KLineData {
    class Source {
        /**
         * Bars in server order. ChartUIVM replaces them all after a load, and socket pushes
         * replace or append the last bar.
         */
        val list = mutableStateListOf<KLineEntity>()
        /**
         * ChartUIVM.refreshChart sets this to false after each successful load.
         */
        val isReset = mutableStateOf(false)
    }

    val source = Source()
    val selected = mutableStateOf<KLineEntity?>(null)

    /**
     * Clears the bars and the selection together, so no selection points at a bar that is gone.
     */
    fun reset() {
        source.list.clear()
        selected.value = null
    }
}

class TradeRecords {
    val items = mutableStateListOf<WSTradeBean>()
    val updated = mutableStateOf(false)
}

class ChartUIState {
    val symbolInfo = SymbolInfo()
    val isIndex = mutableStateOf(false)
    val isGreyMarket = mutableStateOf(false)
    val quoteType = mutableStateOf<String?>(null)
    val account = mutableStateOf<TradeAccountListResponse?>(null)
    val quote = mutableStateOf<QuoteBean?>(null)

    val kLineData = KLineData()
    /**
     * The same state object as kLineData.selected, not a copy, so writing either one changes both.
     */
    val crossHair = kLineData.selected
    /**
     * The number of intraday slots the overlay spreads across the width when fewer bars are
     * loaded.
     */
    val pointCount = mutableStateOf(391)

    val tradingSession = mutableStateOf(TradingSessionType.IntraDay)
    val showTradingSessionDialog = mutableStateOf(false)
    val timePeriods = mutableStateOf(TimePeriod.entries.toList())
    /**
     * The chart opens on day bars and the intraday session.
     */
    val timePeriod = mutableStateOf(TimePeriod.Day)
    val showTimeRangeDialog = mutableStateOf(false)

    val showSettingDialog = mutableStateOf(false)
    val adjustMethods = mutableStateOf(ChartAdjustMethod.entries.toList())
    /**
     * Defaults for the settings dialog, which offers the lists above.
     */
    val adjustMethod = mutableStateOf(ChartAdjustMethod.None)
    val chiefChartTypes = mutableStateOf(ChiefChartType.entries.toList())
    val chiefChartType = mutableStateOf(ChiefChartType.Candle)
    val chartHeights = mutableStateOf(ChartHeight.entries.toList())
    val chartHeight = mutableStateOf(ChartHeight.Medium)
    val showWeek = mutableStateOf(true)
    val showClock = mutableStateOf(true)

    /**
     * The account's deals of the current stock. ChartUIVM.loadDeals fills it, and an account or
     * stock change empties it.
     */
    val tradeState = mutableStateOf(listOf<DealBean>())
    /**
     * The price of the tapped deal mark. The deal dialog filters by it, and handDealOn passes it
     * on.
     */
    val dealPrice = mutableStateOf(BigDecimal.ZERO)
    val showDealDialog = mutableStateOf(false)

    /**
     * Two record lists; refreshStock clears both when the stock changes.
     */
    val tradeRecords = TradeRecords()
    val detailTradeRecords = TradeRecords()
    val isDetailVisible = mutableStateOf(false)
    val showSymbolIdAsName = mutableStateOf(false)
}

/** The chart's callbacks; ChartUIVM sets them. */
class ChartEventAction {
    var onAccountChange: (() -> Unit)? = null
    var onAccountReload: (() -> Unit)? = null
    var onQuote: ((QuoteBean) -> Unit)? = null
    var onTradingSessionSelect: ((TradingSessionType) -> Unit)? = null
    var onRefresh: (() -> Unit)? = null
    var onTimePeriodSelect: ((TimePeriod) -> Unit)? = null
    var onAdjustMethodSelect: ((ChartAdjustMethod) -> Unit)? = null
    var onChiefChartTypeSelect: ((ChiefChartType) -> Unit)? = null
    var onChartHeightSelect: ((ChartHeight) -> Unit)? = null
    var onSettingShow: ((Boolean) -> Unit)? = null
    /**
     * Toggles the settings dialog, so one callback opens it from the overlay and closes it when
     * dismissed.
     */
    var onSettingTrigger: (() -> Unit)? = null
    var onShare: (() -> Unit)? = null
    var onDealClose: (() -> Unit)? = null
    var onDealOption: (() -> Unit)? = null
    var onDealOrder: (() -> Unit)? = null
    var onDealDismiss: (() -> Unit)? = null
}
