/*
 * Formats large numbers as short text with a magnitude suffix. It uses thousand-based units, or
 * ten-thousand-based Chinese units for the CN and TW locales. Each numeric call first reloads the
 * unit tables. It then divides by the largest threshold the absolute value reaches and rounds
 * half-up to two decimals before adding the suffix.
 */
package com.app.chart.util

import com.app.base.utils.LocaleUtils
import com.github.fujianlian.klinechart.utils.f
import formatter.ValueFormatter
import java.math.BigDecimal
import java.math.RoundingMode
import kotlin.math.abs

class BigValueFormatter : ValueFormatter {
    /**
     * These tables are set from the current locale by every formatFloat and formatDouble call.
     */
    private var values = longArrayOf(1000, 1000000, 1000000000, 1000000000000)
    /**
     * units[i] is the suffix for values[i], so both arrays must keep the same length and order.
     */
    private var units = arrayOf("K", "M", "B", "T")

    companion object {
        private const val SCALE = 2
    }

    override fun formatString(value: String?, trailingZero: Boolean): String {
        return try {
            formatDouble(value?.toDouble())
        } catch (e: Exception) {
            value ?: ""
        }
    }

    private fun useLocaleTable() {
        if (LocaleUtils.currentLocale().code() == LocaleUtils.LocaleBean.CN.code()) {
            values = longArrayOf(10000, 100000000, 1000000000000)
            units = arrayOf("万", "亿", "万亿")
        } else if (LocaleUtils.currentLocale().code() == LocaleUtils.LocaleBean.TW.code()) {
            values = longArrayOf(10000, 100000000, 1000000000000)
            units = arrayOf("萬", "億", "萬億")
        } else {
            values = longArrayOf(1000, 1000000, 1000000000, 1000000000000)
            units = arrayOf("K", "M", "B", "T")
        }
    }

    override fun formatFloat(value: Float): String {
        var data: Float

        useLocaleTable()
        data = value
        var suff = ""
        // Scanning from the largest threshold down picks the biggest unit. For example, 1234567
        // becomes 1.234567 with M in the English table, or 123.4567 with 万 in the CN table. These
        // round to 1.23 and 123.46. Values below the smallest threshold get no suffix.
        for (i in values.indices.reversed()) {
            if (abs(data) >= values[i]) {
                data /= values[i]
                suff = units[i]
                break
            }
        }
        val str = BigDecimal(data.toDouble()).setScale(SCALE, RoundingMode.HALF_UP).toPlainString()
        return f.a(str, true) + suff
    }

    override fun formatDouble(value: Double?): String {
        var data: Double
        var suff = ""
        if (value != null) {
            useLocaleTable()
            data = value
            for (i in values.indices.reversed()) {
                if (abs(data) >= values[i]) {
                    data /= values[i]
                    suff = units[i]
                    break
                }
            }
            val str = BigDecimal(data).setScale(SCALE, RoundingMode.HALF_UP).toPlainString()
            return f.a(str, true) + suff
        }
        return ""
    }
}
