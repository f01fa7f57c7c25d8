/*
 * Draws a K-line chart for one symbol and keeps its socket subscriptions and popups in step with
 * the parameters it is given. State comes from ChartUIVM's ChartUIState and user intents go out
 * through its ChartEventAction callbacks. Effects keyed on symbol, exchange, period, adjust method
 * and symbol type reset the K-line data and re-send the kline and trade subscriptions. Trade ticks
 * from the socket flow and the event bus are merged into the cached quote, which is then forwarded
 * to onQuote. The dialogs, the crosshair pane and the chart overlay all read and write the same
 * shared state.
 */
package com.app.chart

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Popup
import androidx.compose.ui.res.stringResource
import androidx.lifecycle.viewmodel.compose.viewModel
import com.app.base.R
import com.app.base.bean.StockBaseBean
import com.app.base.bean.showEx
import com.app.base.bean.type.Exchange
import com.app.base.bean.type.SymbolType
import com.app.base.bean.type.TradingSessionType
import com.app.base.bean.type.typeToExchange
import com.app.base.bean.user.TradeAccountListResponse
import com.app.base.bus.Bus
import com.app.base.utils.kt.formatPrice
import com.app.base.utils.kt.minusPrice
import com.app.chart.compose.crossHairPane
import com.app.chart.dialog.dealBottomDialog
import com.app.chart.dialog.quoteSettingDialog
import com.app.chart.dialog.timeRangeDialog
import com.app.chart.model.ChartAdjustMethod
import com.app.chart.model.ChartHeight
import com.app.chart.model.ChiefChartType
import com.app.chart.model.toAdjustValue
import com.app.chart.state.ChartEventAction
import com.app.chart.state.ChartUIState
import com.app.chart.vm.ChartUIVM
import com.app.socket.SocketManage
import com.app.socket.bean.SubscribeType
import com.app.ui.base.IndexUIBean
import com.app.ui.ui.compose.autoSizeText.dpToPx
import com.app.ui.ui.compose.modifierKts
import com.app.ui.ui.kit.dialog.radioDialog
import com.app.ui.ui.kit.maskLayout
import java.math.BigDecimal
import kline.KLineEntity
import kotlinx.coroutines.launch

/**
 *  K线图表：根据参数订阅行情与成交数据，并展示相关弹窗
 */
@Composable
fun ChartUI(
    exchange: String?,
    symbol: String?,
    account: TradeAccountListResponse?,
    keyFlag: Boolean = false,
    isDeferred: Boolean = true,
    quoteType: String? = null,
    isTrade: Boolean,
    hideKLine: Boolean = false,
    symbolType: SymbolType? = null,
    isGreyMarket: Boolean = false,
    eventAction: (KLineEntity) -> Unit = {},
) {

    // The view model key is keyFlag as a string, so only two keys exist: "true" and "false". Two
    // ChartUI calls under the same owner share one view model unless their flags differ.
    val uiVM: ChartUIVM = viewModel(key = keyFlag.toString())
    // allAction may be null, so every intent below is sent with ?. and is simply dropped when
    // there is no action object.
    val allState: ChartUIState = uiVM.uiModel.state
    val allAction: ChartEventAction? = uiVM.uiModel.action
    // The remember keys are the code (the name for an index, the id otherwise) and the exchange.
    // When either changes, a new MutableState is created, which restarts LaunchedEffect(stock)
    // below.
    val stock = remember(
        if (allState.isIndex.value) allState.symbolInfo.iSymbolName else allState.symbolInfo.iSymbolId,
        allState.symbolInfo.exchange.value
    ) {
        mutableStateOf(
            StockBaseBean(
                if (allState.isIndex.value) allState.symbolInfo.iSymbolName else allState.symbolInfo.iSymbolId,
                allState.symbolInfo.exchange.value.type,
                ""
            )
        )
    }
    // Starts as Rect.Zero and is handed to chartUiOverlay, which can read or replace it.
    var rect = remember { mutableStateOf(Rect.Zero) }
    // This runs on every recomposition, so the quote is read again from the socket cache by the
    // current subscribeCode. A null cache entry sets the quote to null.
    allState.quote.value = SocketManage.quoteCache[stock.value.subscribeCode]
    var lastSymbolType = remember {
        false
    }

    // 标的类型变化
    LaunchedEffect(symbolType) {
        // A null symbolType only clears the index flag without refreshing, while a non-null one
        // sets it and refreshes the chart.
        if (symbolType == null) {
            allState.isIndex.value = false
        } else {
            allState.isIndex.value = symbolType == SymbolType.INDEX
            uiVM.refreshChart()
        }
    }

    //港股是否灰市
    LaunchedEffect(isGreyMarket) {
        // The grey-market flag is copied into state before refreshChart, so the refresh sees the
        // new value.
        allState.isGreyMarket.value = isGreyMarket
        uiVM.refreshChart()
    }

    LaunchedEffect(quoteType) {
        // The quote type goes into state first and is then followed by a refresh, in the same way
        // as the grey-market effect above.
        allState.quoteType.value = quoteType
        uiVM.refreshChart()
    }

    // 账户变更
    LaunchedEffect(account) {
        // The new account is stored before the change and reload callbacks run, so both of them
        // read the account just set.
        allState.account.value = account
        allAction?.onAccountChange?.invoke()
        allAction?.onAccountReload?.invoke()
    }

    // 交易时段变化
    LaunchedEffect(allState.tradingSession.value) {
        // This runs on first composition and whenever the trading session changes, and only when
        // both symbol and exchange are given. The selection and source list are cleared and the
        // data is reset before refreshChart, so no old bars remain.
        if (exchange != null && symbol != null) {
            allState.symbolInfo.symbol.value = symbol
            allState.symbolInfo.exchange.value = exchange.typeToExchange()
            allState.kLineData.selected.value = null
            allState.kLineData.source.list.clear()
            allState.kLineData.reset()
            allState.kLineData.source.list.clear()
            allState.kLineData.source.isReset.value = true
            allState.kLineData.selected.value = null
            uiVM.refreshChart()
            if (allState.symbolInfo.exchange.value == Exchange.HK) {
                if (allState.isGreyMarket.value) {
                    // Here the point count follows allState.isGreyMarket, while the subscription
                    // effect below uses the isGreyMarket parameter.
                    allState.pointCount.value = 135
                } else {
                    allState.pointCount.value = 331
                }
            }
        }
    }

    // 订阅行情
    DisposableEffect(
        symbol,
        exchange,
        allState.timePeriod.value,
        allState.adjustMethod.value,
        symbolType,
        effect = {
            if (symbolType == null) {
                // The index flag is set again here because this effect can run before the
                // LaunchedEffect(symbolType) above. The code chosen below depends on this flag.
                allState.isIndex.value = false
            } else {
                allState.isIndex.value = symbolType == SymbolType.INDEX
            }
            if (exchange != null && symbol != null && (symbol != allState.symbolInfo.symbol.value || exchange.typeToExchange() != allState.symbolInfo.exchange.value)) {
                // The reset runs only when the symbol or exchange differs from what is already in
                // state. A change of period, adjust method or type alone keeps the loaded bars and
                // only re-subscribes.
                allState.symbolInfo.symbol.value = symbol
                allState.symbolInfo.exchange.value = exchange.typeToExchange()
                allState.kLineData.selected.value = null
                allState.kLineData.source.list.clear()
                allState.kLineData.reset()
                allState.kLineData.source.list.clear()
                allState.kLineData.source.isReset.value = true
                allState.kLineData.selected.value = null
                uiVM.refreshChart()
                uiVM.refreshStock()
                // HK gets 135 points in the grey market and 331 otherwise, by the flag ChartUI is given.
                if (allState.symbolInfo.exchange.value == Exchange.HK) {
                    allState.pointCount.value = if (isGreyMarket) 135 else 331
                }
            }
            val stockCode =
                if (allState.isIndex.value) allState.symbolInfo.iSymbolName else allState.symbolInfo.iSymbolId
            stock.value = StockBaseBean(
                stockCode,
                allState.symbolInfo.exchange.value.type,
                ""
            )
            val child = if (allState.isIndex.value) {
                // Index: the bean is built from iSymbolName, but the subscription is sent by
                // iSymbolId, and only the period goes in extra.
                SubscribeType.IndexKline(
                    stockBaseBean = IndexUIBean(
                        stock.value.iSymbolName,
                        "",
                        stock.value.exchangeType.typeToExchange(),
                        stock.value.iSymbolName
                    ),
                    subscribeList = listOf(stock.value.iSymbolId),
                    extra = mapOf(
                        "klineType" to allState.timePeriod.value.type
                    )
                )
            } else if (exchange == Exchange.USOption.type) {
                // Checks of this kind compare the raw exchange parameter with the enum's type
                // string, not the exchange stored in state. US options subscribe by iSymbolName.
                SubscribeType.USOptionKline(
                    stockBaseBean = stock.value,
                    subscribeList = listOf(stock.value.iSymbolName),
                    extra = mapOf(
                        "klineType" to allState.timePeriod.value.type,
                    )
                )
            } else if (exchange == Exchange.HK.type) {
                // HK sends the period both as klineType and in extra, with no adjust entry.
                SubscribeType.KLine(
                    stockBaseBean = stock.value,
                    subscribeList = listOf(stock.value.iSymbolId),
                    klineType = allState.timePeriod.value.type,
                    extra = mapOf(
                        "klineType" to allState.timePeriod.value.type,
                    )
                )
            } else {
                // Adjust is sent only when the period's showEx() is true. For example, a period
                // where showEx() is false always sends the None adjust value, whatever the user
                // picked.
                SubscribeType.KLine(
                    stockBaseBean = stock.value,
                    subscribeList = listOf(stock.value.iSymbolId),
                    klineType = allState.timePeriod.value.type,
                    extra = mapOf(
                        "klineType" to allState.timePeriod.value.type,
                        "adjust" to if (allState.timePeriod.value.showEx()) allState.adjustMethod.value.toAdjustValue() else ChartAdjustMethod.None.toAdjustValue()
                    )
                )
            }
            SocketManage.send(child)
            if (exchange == Exchange.USOption.type) {
                // Trade ticks use the same id rule as the kline: iSymbolName for US options and
                // iSymbolId for all others.
                SocketManage.send(
                    SubscribeType.USOptionTrade(
                        stockBaseBean = stock.value,
                        subscribeList = listOf(stock.value.iSymbolName)
                    )
                )
            } else {
                SocketManage.send(
                    SubscribeType.Trade(
                        stockBaseBean = stock.value,
                        subscribeList = listOf(stock.value.iSymbolId)
                    )
                )
            }
            lastSymbolType = allState.isIndex.value
            SubscribeDisposeEffect(child, exchange.orEmpty(), stock)
        },
    )

    //订阅tradeBean
    LaunchedEffect(stock) {
        // Events and trade ticks are observed only when the stock has an id. The effect is keyed
        // on the state object, so it restarts only when remember above makes a new stock state.
        if (!stock.value.iSymbolId.isNullOrEmpty()) {
            // The handler and the collector live in this effect's scope, so they are cancelled
            // when a new stock state restarts the effect.
            val tradeMessageHandler = TradeMessageHandler(stock, allState)
            launch { SocketManage.tradeFlow.collect { tradeMessageHandler(it) } }
            Bus.with("WS_TRADE_BEAN").observe(this) { event ->
                if (event.data is TradeBean) {
                    val tradeBean = event.data
                    // Bus events for other instruments are ignored, and only a bean whose
                    // instrumentId equals the current id updates the quote.
                    if (stock.value.iSymbolId == tradeBean.instrumentId) {
                        // open comes from the cached quote's bar, so it is null when no quote is
                        // cached.
                        tradeBean.open = allState.quote.value?.kBar?.open
                        tradeBean.pe = tradeBean.pe?.formatPrice()

                        // close is null when changeValue is not numeric or there is no quote bar, and
                        // then the bar's close is set to null too.
                        val close = tradeBean.changeValue.toBigDecimalOrNull()?.toPlainString()
                            ?.let {
                                allState.quote.value?.kBar?.close?.minusPrice(
                                    it
                                )
                            }
                        // The trade bean is attached before the close is replaced, and both writes
                        // go into the same cached quote object.
                        allState.quote.value?.tradeBean = tradeBean
                        // A computed close above zero is passed through ToolUtils.getPrice. Zero
                        // or below puts changeValue itself into the close.
                        allState.quote.value?.kBar?.close = close?.let {
                            if (close.toBigDecimalOrNull()!! > BigDecimal(0)) {
                                ToolUtils.getPrice(it)
                            } else {
                                tradeBean.changeValue
                            }
                        }
                    }
                }
            }
        }
    }

    // Keyed on the quote value, this forwards each new non-null quote once to onQuote and skips
    // null.
    LaunchedEffect(allState.quote.value) {
        if (allState.quote.value != null) {
            allAction?.onQuote?.invoke(allState.quote.value!!)
        }
    }

    // Passes the picked session on unchanged. The session effect above re-runs only if the
    // callback updates tradingSession in state.
    val onSelectedHandler = {
        tradeType: TradingSessionType ->
        allAction?.onTradingSessionSelect?.invoke(tradeType)
    }

    // 订阅当前的数据
    DisposableEffect(Unit) {
        // Keyed on Unit, this sends the trade subscription once, using the stock as it is at first
        // composition. Later symbol changes rely on the effect above.
        if (exchange == Exchange.USOption.type) {
            SocketManage.send(
                SubscribeType.USOptionTrade(stockBaseBean = stock.value,
                    subscribeList = listOf(stock.value.iSymbolName))
            )
        } else {
            SocketManage.send(
                SubscribeType.Trade(stockBaseBean = stock.value,
                    subscribeList = listOf(stock.value.iSymbolId))
            )
        }
        // Its result, from TradeDisposeEffect, runs only when ChartUI leaves composition.
        TradeDisposeEffect(exchange.orEmpty(), allState, stock)
    }

    // 交易时段选项
    val tradingDialogData = remember {
        // The order of this list is the order the session options appear in the dialog.
        listOf(
            TradingSessionType.TradingBefore,
            TradingSessionType.IntraDay,
            TradingSessionType.TradingAfter,
            TradingSessionType.AllTime
        )
    }
    // The dialog opens and closes through the showTradingSessionDialog state, which it receives
    // directly.
    radioDialog(
        showFlag = allState.showTradingSessionDialog, //TradingSessionType 交易类型
        title = stringResource(id = R.string.chart_trading_session),
        selected = allState.tradingSession.value,
        list = tradingDialogData,
        onSelected = onSelectedHandler
    )

    // 十字光标，交易页以弹窗展示
    if (allState.crossHair.value != null && isTrade && !hideKLine) {
        // The crosshair pane is shown as a popup only on the trade page with the K-line visible.
        // It is moved down 25dp, converted to pixels.
        Popup(
            offset = IntOffset(
                x = 0,
                y = dpToPx(25.dp)
            )
        ) {
            Column(
                Modifier
                    .fillMaxWidth(),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                crossHairPane(
                    kLineEntity = allState.crossHair.value!!
                )
            }
        }
    }

    // A period pick first calls onRefresh and then onTimePeriodSelect. If that updates timePeriod,
    // the subscription effect above resets its keys and subscribes again.
    timeRangeDialog(
        showFlag = allState.showTimeRangeDialog,
        list = allState.timePeriods.value,
        selected = allState.timePeriod.value,
        type = allState.symbolInfo.exchange.value,
        onRefresh = {
            allAction?.onRefresh?.invoke()
        },
        onSelectedHandler = {
            allAction?.onRefresh?.invoke()
            allAction?.onTimePeriodSelect?.invoke(it)
        },
    )

    // Adjust changes go to onAdjustMethodSelect. adjustMethod is also a key of the subscription
    // effect, so a state change there re-sends the kline subscription.
    quoteSettingDialog(
        showFlag = allState.showSettingDialog,
        adjustList = allState.adjustMethods.value,
        typeList = allState.chiefChartTypes.value,
        heightList = allState.chartHeights.value,
        currentAdjust = allState.adjustMethod.value,
        currentType = allState.chiefChartType.value,
        currentHeight = allState.chartHeight.value,
        showWeek = allState.showWeek.value,
        showClock = allState.showClock.value,
        isTrade = isTrade,
        onAdjustType = { adjustType: ChartAdjustMethod ->
            allAction?.onAdjustMethodSelect?.invoke(adjustType)
        },
        onSelectedHandler = { selected: ChiefChartType ->
            allAction?.onChiefChartTypeSelect?.invoke(selected)
        },
        onSelectedHeightHandler = { selected: ChartHeight ->
            allAction?.onChartHeightSelect?.invoke(selected)
        },
        onClose = { allAction?.onSettingShow?.invoke(false) },
        onShareClick = { allAction?.onShare?.invoke() },
        triggerSetting = { allAction?.onSettingTrigger?.invoke() }
    )

    // 交割单
    if (allState.showDealDialog.value) {
        // The deal sheet is composed only while showDealDialog is true, and it receives that same
        // state so it can close itself.
        dealBottomDialog(
            uiState = allState.tradeState,
            exchange = allState.symbolInfo.exchange.value,
            showFlag = allState.showDealDialog,
            dealPrice = allState.dealPrice.value,
            timeZoneId = when (allState.symbolInfo.exchange.value.type) {
                // The time zone follows the exchange in state, and US and US options share New
                // York. Any exchange not listed falls back to Asia/Shanghai.
                Exchange.US.type -> "America/New_York"
                Exchange.HK.type -> "Asia/Hong_Kong"
                Exchange.USOption.type -> "America/New_York"
                else -> "Asia/Shanghai"
            },
            onClose = {
                allAction?.onDealClose?.invoke()
            },
            onOption = {
                allAction?.onDealOption?.invoke()
            },
            onOrder = {
                allAction?.onDealOrder?.invoke()
            },
            onDismiss = {
                allAction?.onDealDismiss?.invoke()
            }
        )
    }

    // maskLayout draws the chart overlay as content and the upLayer above it. On pages other than
    // the trade page, the crosshair pane sits in that upper layer instead of a popup.
    maskLayout(
        Modifier.fillMaxWidth(),
        upLayer = {
            // 十字光标，非交易页展示在上层
            if (allState.crossHair.value != null && !isTrade) {
                val newModifier = modifierKts(Modifier)
                Column(
                    Modifier
                        .fillMaxWidth(),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start,
                ) {
                    crossHairPane(
                        modifier = newModifier,
                        kLineEntity = allState.crossHair.value!!
                    )
                }
            }
        }
    ) {
        // The overlay gets the same rect state, state and actions, so its gestures and the dialogs
        // above act on one shared model.
        chartUiOverlay(rect, allState, allAction, isTrade, isDeferred, exchange, eventAction)
    }
}
