package com.app.net.api.quote

import kline.KLineEntity
import retrofit2.http.GET
import retrofit2.http.Query

interface ApiQuoteService {
    /** The bars of a symbol for a period (klineType) and trading session, oldest first. */
    @GET("quote/kline")
    suspend fun kline(
        @Query("exchange") exchange: String,
        @Query("code") code: String,
        @Query("klineType") klineType: String,
        @Query("session") session: String,
        @Query("adjust") adjust: String,
        @Query("greyMarket") greyMarket: Boolean,
        @Query("quoteType") quoteType: String?
    ): List<KLineEntity>
}
