/* Stand-in for the vendored K-line chart library's number text helper. */
package com.github.fujianlian.klinechart.utils

import java.math.BigDecimal

object f {
    /** A plain number string, with its trailing zeros dropped unless trailingZero is set. */
    fun a(value: String, trailingZero: Boolean): String =
        if (trailingZero) value else BigDecimal(value).stripTrailingZeros().toPlainString()
}
