/*
 * Three chart dialogs: choosing a period, the chart settings, and the deals at a tapped price.
 * Each returns early and shows nothing while its showFlag is false, so the caller opens a dialog
 * by setting its flag. Choices go back through the handler lambdas, and the dialogs hold no state
 * of their own.
 */
package com.app.chart.dialog

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.window.Dialog
import com.app.base.bean.TimePeriod
import com.app.base.bean.type.Exchange
import com.app.base.utils.kt.formatPrice
import com.app.chart.model.ChartAdjustMethod
import com.app.chart.model.ChartHeight
import com.app.chart.model.ChiefChartType
import com.app.net.api.trade.service.DealBean
import com.app.ui.ui.kit.dialog.choiceRow
import com.app.ui.ui.kit.dialog.dialogColumn
import java.math.BigDecimal
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter

@Composable
fun timeRangeDialog(
    showFlag: MutableState<Boolean>,
    list: List<TimePeriod>,
    selected: TimePeriod,
    type: Exchange,
    onRefresh: () -> Unit,
    onSelectedHandler: (TimePeriod) -> Unit,
) {
    if (!showFlag.value) return
    // Dismissing clears the flag directly. After a period is chosen, closing is left to
    // onSelectedHandler.
    Dialog(onDismissRequest = { showFlag.value = false }) {
        dialogColumn {
            BasicText("Period (${type.type})")
            // The current period is marked by equality with selected.
            list.forEach { choiceRow(it.name, it == selected) { onSelectedHandler(it) } }
            // Refresh reloads without changing the period.
            choiceRow("Refresh", false, onRefresh)
        }
    }
}

@Composable
fun quoteSettingDialog(
    showFlag: MutableState<Boolean>,
    adjustList: List<ChartAdjustMethod>,
    typeList: List<ChiefChartType>,
    heightList: List<ChartHeight>,
    currentAdjust: ChartAdjustMethod,
    currentType: ChiefChartType,
    currentHeight: ChartHeight,
    showWeek: Boolean,
    showClock: Boolean,
    isTrade: Boolean,
    onAdjustType: (ChartAdjustMethod) -> Unit,
    onSelectedHandler: (ChiefChartType) -> Unit,
    onSelectedHeightHandler: (ChartHeight) -> Unit,
    onClose: () -> Unit,
    onShareClick: () -> Unit,
    triggerSetting: () -> Unit
) {
    if (!showFlag.value) return
    // Dismissing calls triggerSetting instead of clearing showFlag, so whether the dialog closes
    // depends on that callback. ChartUIVM's onSettingTrigger toggles showSettingDialog.
    Dialog(onDismissRequest = triggerSetting) {
        dialogColumn {
            // Each row marks its current value by equality.
            Row { adjustList.forEach { choiceRow(it.name, it == currentAdjust) { onAdjustType(it) } } }
            Row { typeList.forEach { choiceRow(it.name, it == currentType) { onSelectedHandler(it) } } }
            Row { heightList.forEach { choiceRow(it.name, it == currentHeight) { onSelectedHeightHandler(it) } } }
            BasicText("Week: $showWeek, clock: $showClock")
            Row {
                // Share is offered only outside trade mode.
                if (!isTrade) choiceRow("Share", false, onShareClick)
                choiceRow("Close", false, onClose)
            }
        }
    }
}

/** The deals at dealPrice, timed in timeZoneId. */
@Composable
fun dealBottomDialog(
    uiState: State<List<DealBean>>,
    exchange: Exchange,
    showFlag: MutableState<Boolean>,
    dealPrice: BigDecimal,
    timeZoneId: String,
    onClose: () -> Unit,
    onOption: () -> Unit,
    onOrder: () -> Unit,
    onDismiss: () -> Unit
) {
    if (!showFlag.value) return
    // Deal times show in timeZoneId; ZoneId.of throws for an unknown id.
    val timeFormat = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss").withZone(ZoneId.of(timeZoneId))
    Dialog(onDismissRequest = onDismiss) {
        dialogColumn {
            // compareTo is used instead of equals, so "10.50" matches a dealPrice of 10.5. Deals
            // with a non-numeric price are left out.
            uiState.value.filter { it.price.toBigDecimalOrNull()?.compareTo(dealPrice) == 0 }.forEach {
                // Instant.parse needs the ISO-8601 instant that DealBean's time holds.
                BasicText("${it.side} ${it.quantity} @ ${it.price.formatPrice(exchange)}  ${timeFormat.format(Instant.parse(it.time))}")
            }
            Row {
                choiceRow("Close", false, onClose)
                choiceRow("Option", false, onOption)
                choiceRow("Order", false, onOrder)
            }
        }
    }
}
