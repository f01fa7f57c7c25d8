/*
 * The README's start: the stub quote server, then MainActivity under Robolectric for -Dexchange, -Dsymbol and the
 * optional -DsymbolType, -DgreyMarket and -DisTrade. It opens no Popup, so no animation needs cancelling.
 */
package stub

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import androidx.lifecycle.ViewModelProvider
import com.app.MainActivity
import com.app.chart.vm.ChartUIVM
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.time.Duration

/**
 * Starts the stub server, opens MainActivity and runs the main looper for about three seconds of
 * real time, so the one-second delayed pushes arrive. Then it prints the chart state and saves the
 * window to target/chart.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        QuoteServer().start(app)
        val intent = Intent(app, MainActivity::class.java)
        listOf("exchange", "symbol", "symbolType").forEach { key -> System.getProperty(key)?.let { intent.putExtra(key, it) } }
        intent.putExtra("greyMarket", java.lang.Boolean.getBoolean("greyMarket")).putExtra("isTrade", java.lang.Boolean.getBoolean("isTrade"))
        val controller = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
        repeat(30) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(100)
        }
        val state = ViewModelProvider(controller.get())["false", ChartUIVM::class.java].uiModel.state
        println("chart: ${state.symbolInfo.exchange.value} ${state.symbolInfo.symbol.value}\nquote: ${state.quote.value}")
        (state.kLineData.source.list + state.tradeRecords.items).forEach(::println)
        val view = controller.get().window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        File("target/chart.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        controller.pause().stop().destroy()
    }
}
