/* Stand-in for the vendored K-line chart library's bar, which no registry serves. */
package kline

/** One bar; prices and sizes are plain number strings, time is epoch milliseconds. */
data class KLineEntity(
    val time: Long = 0,
    var open: String? = null,
    var high: String? = null,
    var low: String? = null,
    var close: String? = null,
    var volume: String? = null,
    var amount: String? = null
)
