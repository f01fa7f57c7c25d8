package com.app.chart.model

enum class ChartAdjustMethod { None, Forward, Backward }

/** The value of the adjust extra of a K-line subscription and of a bar request. */
fun ChartAdjustMethod.toAdjustValue() = name.lowercase()

enum class ChiefChartType { Candle, Line }

enum class ChartHeight(val height: Int) { Small(200), Medium(300), Large(400) }
