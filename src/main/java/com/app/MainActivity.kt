/*
 * Opens the chart screen. It prepares the settings storage, the HTTP services and the quote
 * socket, then shows ChartUI for the exchange, symbol, trade flag, symbol type and grey-market
 * flag taken from the launching intent.
 */
package com.app

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import com.app.base.bean.type.Exchange
import com.app.base.bean.type.SymbolType
import com.app.base.utils.mmkv.MMKVHelper
import com.app.chart.ChartUI
import com.app.net.RetrofitFactory
import com.app.socket.SocketManage

/** Opens the chart of the intent's exchange and symbol, US AAPL by default. */
class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Sets the context that MMKVHelper's lateinit field needs, so it comes first:
        // SocketManage.connect reads the socket URL through it.
        MMKVHelper.init(this)
        RetrofitFactory.initServices()
        SocketManage.connect()
        setContent {
            // A symbolType extra must match an enum name exactly, such as "INDEX"; any other text
            // makes SymbolType.valueOf throw.
            ChartUI(
                exchange = intent.getStringExtra("exchange") ?: Exchange.US.type,
                symbol = intent.getStringExtra("symbol") ?: "AAPL",
                account = null,
                isTrade = intent.getBooleanExtra("isTrade", false),
                symbolType = intent.getStringExtra("symbolType")?.let { SymbolType.valueOf(it) },
                isGreyMarket = intent.getBooleanExtra("greyMarket", false)
            )
        }
    }
}
