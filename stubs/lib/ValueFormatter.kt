/* Stand-in for the vendored K-line chart library's axis value formatter contract. */
package formatter

interface ValueFormatter {
    fun formatString(value: String?, trailingZero: Boolean): String
    fun formatFloat(value: Float): String
    fun formatDouble(value: Double?): String
}
