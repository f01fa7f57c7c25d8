/*
 * Shows one bar as text: its time, then its open, high, low and close, then its volume.
 */
package com.app.chart.compose

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import kline.KLineEntity
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

@Composable
fun crossHairPane(modifier: Modifier = Modifier, kLineEntity: KLineEntity) {
    Column(modifier) {
        // time is read as epoch milliseconds and formatted in the device's default time zone and
        // locale.
        BasicText(SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).format(Date(kLineEntity.time)))
        BasicText("O ${kLineEntity.open}  H ${kLineEntity.high}  L ${kLineEntity.low}  C ${kLineEntity.close}")
        BasicText("V ${kLineEntity.volume}")
    }
}
