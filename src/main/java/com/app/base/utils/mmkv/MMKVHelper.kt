/*
 * Reads the server addresses from a private preferences file once init has stored the application
 * context.
 */
package com.app.base.utils.mmkv

import android.content.Context
import android.content.SharedPreferences

/** The app's settings, kept in Android's SharedPreferences; every default points at this machine. */
object MMKVHelper {
    const val PREFS_NAME = "settings"
    const val KEY_BASE_URL = "base_url"
    const val KEY_QUOTE_BASE_URL = "quote_base_url"
    const val KEY_SOCKET_URL = "socket_url"
    private const val DEFAULT_HOST = "localhost:8080"

    /**
     * lateinit, so any getter that runs before init throws. init keeps the application context, so
     * no activity is held.
     */
    lateinit var context: Context
    /**
     * The preferences are looked up on every call rather than cached.
     */
    private val prefs: SharedPreferences get() = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    fun init(context: Context) {
        this.context = context.applicationContext
    }

    /**
     * getString returns the default when the key is absent, which lets the !! hold for keys that
     * were never written.
     */
    fun getBaseUrl() = prefs.getString(KEY_BASE_URL, "http://$DEFAULT_HOST/")!!
    fun getQuoteBaseUrl() = prefs.getString(KEY_QUOTE_BASE_URL, "http://$DEFAULT_HOST/")!!
    fun getSocketUrl() = prefs.getString(KEY_SOCKET_URL, "ws://$DEFAULT_HOST/ws")!!
}
