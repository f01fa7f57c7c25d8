package com.app.base.utils.kt

import com.app.base.bean.type.Exchange
import java.math.BigDecimal
import java.math.RoundingMode

/** Empty or non-numeric text counts as zero. */
fun String?.toSafeBigDecimal(): BigDecimal = this?.toBigDecimalOrNull() ?: BigDecimal.ZERO

private const val EMPTY = "--"

private fun Exchange.priceScale() = if (this == Exchange.HK) 3 else 2

/** A price with the exchange's decimals; "--" when there is none. */
fun String?.formatPrice(exchange: Exchange = Exchange.US): String =
    this?.toBigDecimalOrNull()?.setScale(exchange.priceScale(), RoundingMode.HALF_UP)?.toPlainString() ?: EMPTY

private fun BigDecimal.signed(scale: Int) = (if (signum() > 0) "+" else "") + setScale(scale, RoundingMode.HALF_UP).toPlainString()

/** A signed change with the exchange's decimals; "--" when the change or the price is missing. */
fun String?.formatChange(exchange: Exchange, price: String?): String =
    if (price.isNullOrEmpty()) EMPTY else this?.toBigDecimalOrNull()?.signed(exchange.priceScale()) ?: EMPTY

/** A signed percentage rate, e.g. "1.5" gives "+1.50%". */
fun String?.formatRate(): String = this?.toBigDecimalOrNull()?.signed(2)?.plus("%") ?: EMPTY

fun String?.minusPrice(other: String?): String = (toSafeBigDecimal() - other.toSafeBigDecimal()).toPlainString()
