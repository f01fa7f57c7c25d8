/*
 * Draws the chart body from ChartUIState. A row of choosers sets the dialog flags or calls the
 * settings callback. A canvas scales the loaded bars to its size and draws them as candles or as a
 * close-price line, with a vertical line at the selected bar. A long press selects the bar under
 * the finger and passes it to eventAction. Deal marks from tradeState sit over the bar of their
 * time, at their price; tapping one opens the deal dialog for that price. A volume line below
 * shows the selected bar, or the last one when none is selected.
 */
package com.app.chart

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PointMode
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import com.app.base.bean.TimePeriod
import com.app.chart.model.ChiefChartType
import com.app.chart.state.ChartEventAction
import com.app.chart.state.ChartUIState
import com.app.chart.util.BigValueFormatter
import com.app.ui.ui.kit.dialog.choiceRow
import kline.KLineEntity
import java.time.Instant

/**
 * Prices arrive as text. Null or non-numeric text plots as 0, and "12.5" gives 12.5f.
 */
private fun String?.float() = this?.toFloatOrNull() ?: 0f

/** The controls that open the dialogs, the bars as candles or a line, the crosshair, the deal marks and the volume. */
@Composable
fun chartUiOverlay(
    rect: MutableState<Rect>,
    allState: ChartUIState,
    allAction: ChartEventAction?,
    isTrade: Boolean,
    isDeferred: Boolean,
    exchange: String?,
    eventAction: (KLineEntity) -> Unit
) {
    // A copy of the list, so drawing and the press handler index a fixed list while ChartUIVM
    // replaces or appends bars in the state list.
    val bars = allState.kLineData.source.list.toList()
    val selected = allState.kLineData.selected.value
    Column(Modifier.fillMaxWidth()) {
        Row {
            choiceRow(allState.tradingSession.value.showName, false) { allState.showTradingSessionDialog.value = true }
            choiceRow(allState.timePeriod.value.name, false) { allState.showTimeRangeDialog.value = true }
            choiceRow("Settings", false) { allAction?.onSettingTrigger?.invoke() }
        }
        BoxWithConstraints(Modifier.fillMaxWidth().height(allState.chartHeight.value.height.dp).testTag("chart")) {
            // Intraday reserves pointCount slots when there are fewer bars than that, so a partial
            // session fills only the left part. Other periods spread the bars over the full width.
            // For example, 100 intraday bars on 391 slots use about a quarter of the width.
            val slots = if (allState.timePeriod.value == TimePeriod.Intraday) maxOf(allState.pointCount.value, bars.size) else bars.size
            // Pixels per slot. maxOf keeps an empty list from dividing by zero.
            val step = constraints.maxWidth.toFloat() / maxOf(slots, 1)
            // The vertical range spans every bar's high and low; an empty list gives 1 and 0.
            val high = bars.maxOfOrNull { it.high.float() } ?: 1f
            val low = bars.minOfOrNull { it.low.float() } ?: 0f
            val height = constraints.maxHeight.toFloat()
            // Maps a price to a pixel row, with high at the top. With high 110, low 100 and height
            // 500, price 105 gives row 250. A flat range puts every price at mid-height.
            fun y(price: Float) = if (high > low) (high - price) / (high - low) * height else height / 2
            Canvas(Modifier.fillMaxSize().pointerInput(bars) {
                // offset.x / step gives the slot. The clamp makes a press right of the last bar
                // pick the last bar. With no bars, lastIndex is -1, so getOrNull returns null and
                // the press is dropped.
                detectTapGestures(onLongPress = { offset ->
                    bars.getOrNull((offset.x / step).toInt().coerceAtMost(bars.lastIndex))?.let {
                        // ChartUIState.crossHair is this same state object, so the crosshair
                        // follows the selection.
                        allState.kLineData.selected.value = it
                        eventAction(it)
                    }
                })
            }) {
                if (allState.chiefChartType.value == ChiefChartType.Line) {
                    // Joins each bar's close at the centre of its slot; Polygon draws a segment
                    // between each pair of consecutive points.
                    drawPoints(bars.mapIndexed { i, bar -> Offset((i + 0.5f) * step, y(bar.close.float())) }, PointMode.Polygon, Color.Blue, 2f)
                } else bars.forEachIndexed { i, bar ->
                    val x = (i + 0.5f) * step
                    val open = bar.open.float()
                    val close = bar.close.float()
                    // A rising or flat bar (close >= open) takes the first color and a falling bar
                    // the second.
                    val color = if (close >= open) Color(0xFF26A69A) else Color(0xFFEF5350)
                    // The wick runs from the bar's high to its low.
                    drawLine(color, Offset(x, y(bar.high.float())), Offset(x, y(bar.low.float())))
                    val top = y(maxOf(open, close))
                    // The body spans open to close over 80% of the slot width. The 1-pixel minimum
                    // keeps a bar whose open equals its close visible.
                    drawRect(color, Offset(x - step * 0.4f, top), Size(step * 0.8f, maxOf(y(minOf(open, close)) - top, 1f)))
                }
                // indexOf matches by equals. A selection no longer in the list gives -1, which
                // puts the line half a slot left of the canvas.
                selected?.let { bar ->
                    val x = (bars.indexOf(bar) + 0.5f) * step
                    drawLine(Color.Gray, Offset(x, 0f), Offset(x, height))
                }
            }
            allState.tradeState.value.forEach { deal ->
                val time = Instant.parse(deal.time).toEpochMilli()
                // The mark goes on the last bar whose time is at or before the deal's epoch
                // milliseconds. A deal older than every bar gives -1. deal.time must be an
                // ISO-8601 instant, or Instant.parse throws.
                val index = bars.indexOfLast { it.time <= time }
                val price = deal.price.toBigDecimalOrNull()
                // Deals older than every bar, or with a non-numeric price, get no mark.
                if (index >= 0 && price != null) {
                    // The label is the first character of the deal's side.
                    BasicText(
                        deal.side.take(1),
                        Modifier.offset { IntOffset(((index + 0.5f) * step).toInt(), y(price.toFloat()).toInt()) }
                            .background(Color.Blue)
                            .clickable {
                                // The deal dialog lists the deals whose price equals this value
                                // numerically.
                                allState.dealPrice.value = price
                                allState.showDealDialog.value = true
                            }
                            .padding(horizontal = 4.dp),
                        style = TextStyle(color = Color.White)
                    )
                }
            }
        }
        (selected ?: bars.lastOrNull())?.let { BasicText("VOL " + BigValueFormatter().formatString(it.volume, true)) }
    }
}
