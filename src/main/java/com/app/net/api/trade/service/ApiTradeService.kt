package com.app.net.api.trade.service

import retrofit2.http.GET
import retrofit2.http.Query

/** A deal of an account; time is an ISO-8601 instant. */
data class DealBean(
    val side: String = "",
    val price: String = "",
    val quantity: String = "",
    val time: String = ""
)

interface ApiTradeService {
    /** The account's deals of one stock. */
    @GET("trade/deals")
    suspend fun deals(
        @Query("account") account: String,
        @Query("exchange") exchange: String,
        @Query("symbol") symbol: String
    ): List<DealBean>
}
