/*
 * Holds one option quote snapshot parsed by Gson, which also accepts the short alternate keys, and
 * exposes it through IRealTime using US option formatting. The up* methods merge a newer HTTP
 * response into a new instance via copy and never mutate this one. upHttpData chains upOrders,
 * then upSnapshot, then a final copy. A null argument returns this unchanged. A null field in the
 * incoming bean keeps the current value, but an empty string overwrites it.
 */
package com.app.base.bean

import com.app.base.bean.type.Exchange
import com.app.base.bean.type.RealTimeState
import com.app.base.interfaces.IRealTime
import com.app.base.utils.kt.formatChange
import com.app.base.utils.kt.formatPrice
import com.app.base.utils.kt.formatRate
import com.app.base.utils.kt.toSafeBigDecimal
import com.google.gson.annotations.SerializedName
import java.math.BigDecimal

data class ChainSnapshotBean(
    @SerializedName(value = "symbol", alternate = ["s"])
    val symbol: String = "",
    @SerializedName("bidPrice")
    val bidPrice: String? = "",
    @SerializedName(value = "bidVol", alternate = ["bidVolume"])
    val bidVol: String? = "",
    @SerializedName("askPrice")
    val askPrice: String? = "",
    @SerializedName(value = "askVol", alternate = ["askVolume"])
    val askVol: String? = "",
    @SerializedName("last")
    val last: String? = "",
    @SerializedName(value = "change", alternate = ["ch"])
    val change: String? = "",
    @SerializedName("leverage")
    val leverage: String? = "",
    @SerializedName(value = "changeRate", alternate = ["chp"])
    val changeRate: String? = "",
    @SerializedName(value = "volume", alternate = ["v"])
    val volume: String? = "",
    @SerializedName(value = "amount", alternate = ["qv"])
    val amount: String? = "",  //成交额
    @SerializedName("premium")
    val premium: String? = "",
    @SerializedName(value = "high", alternate = ["h"])
    val high: String? = "",
    @SerializedName(value = "low", alternate = ["l"])
    val low: String? = "",
    @SerializedName(value = "open", alternate = ["o"])
    val open: String? = "",
    @SerializedName("timeValue")
    val timeValue: String? = "",
    @SerializedName(value = "preClose", alternate = ["prec"])
    val preClose: String? = "",
    @SerializedName("position")
    val position: String? = "",
    @SerializedName("intrinsicValue")
    val intrinsicValue: String? = "",
    @SerializedName("time")
    val time: String? = ""
) : IRealTime {
    /**
     * 获取预收
     */
    val preTrade: BigDecimal get() = BigDecimal.ZERO

    /**
     * 获取预收额
     */
    val preTradeValue: BigDecimal get() = BigDecimal.ZERO

    /**
     * 涨跌幅
     */
    override val riseDrop: String get() = changeRate.formatRate()

    /**
     * 是否交易中
     */
    override fun isTrading() = false

    // Data counts as missing when symbol is empty or last is null or empty; other fields may still
    // be blank.
    override fun isNullData() = symbol.isEmpty() || last.isNullOrEmpty()

    override fun getCurrentPrice(): String {
        // Formats last with option exchange rules; getOriginCurrentPrice returns the same value
        // unformatted.
        return last.formatPrice(Exchange.USOption)
    }

    override fun getOriginCurrentPrice(): String? {
        // A null last becomes "" so callers always get a string.
        return last ?: ""
    }

    override fun getRiseDropValue(): BigDecimal {
        // Returns change as a number, while getRiseDropValueStr formats it together with last.
        return change.toSafeBigDecimal()
    }

    override fun getRiseDropValueStr(): String {
        return change.formatChange(Exchange.USOption, last)
    }

    // This bean carries no such value, so it always returns an empty string.
    override fun getITst(): String {
        return ""
    }

    // A null preClose becomes "".
    fun obtainPreClose(): String {
        return preClose ?: ""
    }

    // The exchange is fixed to USOption, whatever symbol holds.
    override fun getExchange(): Exchange {
        return Exchange.USOption
    }

    // The state is always UNKNOWN, matching isTrading returning false.
    override fun obtainState(): RealTimeState {
        return RealTimeState.UNKNOWN
    }

    /**
     * 更新http请求（订单数据）
     */
    fun upOrders(bean: ChainSnapshotBean?): ChainSnapshotBean {
        // Only the four order-book fields are merged. For example, an incoming bidPrice "1.2" with
        // a null askPrice updates the bid and keeps the current ask.
        return bean?.let {
            copy(
                bidPrice = it.bidPrice ?: bidPrice,
                bidVol = it.bidVol ?: bidVol,
                askPrice = it.askPrice ?: askPrice,
                askVol = it.askVol ?: askVol
            )
        } ?: this
    }

    /**
     * 更新http请求（快照数据）
     */
    fun upSnapshot(bean: ChainSnapshotBean?): ChainSnapshotBean {
        // Position is only replaced when the incoming value parses above zero, so an incoming "0"
        // keeps a current "15". The other fields use the null-keeps-old rule.
        return bean?.let {
            copy(
                preClose = it.preClose ?: preClose,
                high = it.high ?: high,
                low = it.low ?: low,
                last = it.last ?: last,
                volume = it.volume ?: volume,
                amount = it.amount ?: amount,
                change = it.change ?: change,
                changeRate = it.changeRate ?: changeRate,
                position = if(it.position.toSafeBigDecimal()>BigDecimal.ZERO) it.position else position
            )
        } ?: this
    }

    /**
     * 更新http请求
     */
    fun upHttpData(bean: ChainSnapshotBean?): ChainSnapshotBean {
        return bean?.let {
            // Symbol, open and leverage are never taken from the incoming bean. bidVol is applied
            // again here with the same rule as in upOrders, so its result does not change.
            this
                .upOrders(it)
                .upSnapshot(it)
                .copy(
                    premium = it.premium ?: premium,
                    timeValue = it.timeValue ?: timeValue,
                    intrinsicValue = it.intrinsicValue ?: intrinsicValue,
                    bidVol = it.bidVol ?: bidVol
                )
        } ?: this
    }
}
