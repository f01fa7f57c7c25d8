/*
 * Maps the device's default locale to one of three app locales.
 */
package com.app.base.utils

import java.util.Locale

object LocaleUtils {
    enum class LocaleBean(private val code: String) {
        EN("en"), CN("zh_CN"), TW("zh_TW");

        fun code() = code
    }

    fun currentLocale(): LocaleBean {
        val locale = Locale.getDefault()
        // Any language but Chinese gives EN. Chinese gives TW for the Hant script or for Taiwan,
        // Hong Kong or Macau, and CN otherwise.
        return when {
            locale.language != "zh" -> LocaleBean.EN
            locale.script == "Hant" || locale.country in listOf("TW", "HK", "MO") -> LocaleBean.TW
            else -> LocaleBean.CN
        }
    }
}
