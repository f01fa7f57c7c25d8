/*
 * Holds the app's Retrofit API services, which all share one lazily built OkHttpClient.
 * Interceptors must be added to interceptor before getOkHttpClient is first read, because the list
 * is copied into the builder only at that point. initServices must run before any service property
 * is read, or the lateinit access throws.
 */
package com.app.net

import com.app.base.utils.mmkv.MMKVHelper
import com.app.net.api.custom.ApiChiefCustomService
import com.app.net.api.fund.ApiChiefFundService
import com.app.net.api.quote.ApiQuoteService
import com.app.net.api.sso.services.ApiSSOService
import com.app.net.api.trade.service.ApiTradeService
import com.google.gson.Gson
import retrofit2.converter.gson.GsonConverterFactory
import okhttp3.Dispatcher
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import java.util.concurrent.TimeUnit

object RetrofitFactory {
    lateinit var apiSSOService: ApiSSOService
    lateinit var apiTradeService: ApiTradeService
    lateinit var apiChiefCustomService: ApiChiefCustomService
    lateinit var apiChiefFundService: ApiChiefFundService
    lateinit var apiQuoteService: ApiQuoteService

    val interceptor = ArrayList<Interceptor>()

    // 创建单例 OkHttpClient
    val getOkHttpClient: OkHttpClient by lazy { buildOkHttpClient() }

    fun buildOkHttpClient(): OkHttpClient {
        val builder = OkHttpClient().newBuilder()

        builder.connectTimeout(
            15,
            TimeUnit.SECONDS
        )
        builder.readTimeout(
            30,
            TimeUnit.SECONDS
        )
        // Allows up to 100 requests in flight overall and 20 per host, across every service that
        // shares this client.
        val dispatcher = Dispatcher().apply {
            maxRequests = 100
            maxRequestsPerHost = 20
        }

        builder.dispatcher(dispatcher)

        interceptor.forEach {
            builder.addInterceptor(it)
        }

        return builder.build()
    }

    fun createRetrofit(baseUrl: String): Retrofit {
        // Every Retrofit instance shares the single client, so its timeouts, dispatcher limits and
        // interceptors apply to every service.
        return Retrofit.Builder().baseUrl(baseUrl).addConverterFactory(GsonConverterFactory.create(Gson())).client(getOkHttpClient)
            .build()
    }

    fun initServices() {
        apiSSOService = createRetrofit(MMKVHelper.getBaseUrl()).create(ApiSSOService::class.java)
        apiTradeService = createRetrofit(MMKVHelper.getBaseUrl()).create(ApiTradeService::class.java)
        apiChiefFundService = createRetrofit(MMKVHelper.getBaseUrl()).create(ApiChiefFundService::class.java)
        apiChiefCustomService = createRetrofit(MMKVHelper.getBaseUrl()).create(ApiChiefCustomService::class.java)
        // The quote service uses its own base URL, and the other four use the common one. Both
        // URLs are read again each time initServices runs.
        apiQuoteService = createRetrofit(MMKVHelper.getQuoteBaseUrl()).create(ApiQuoteService::class.java)
    }
}
