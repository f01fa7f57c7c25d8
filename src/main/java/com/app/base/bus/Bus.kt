package com.app.base.bus

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.launch
import java.util.concurrent.ConcurrentHashMap

/** An app-wide event bus: what is posted to a key reaches every observer of that key while its scope lives. */
object Bus {
    class Event(val data: Any?)

    class Channel {
        private val flow = MutableSharedFlow<Event>(extraBufferCapacity = 64)

        fun post(data: Any?) {
            flow.tryEmit(Event(data))
        }

        fun observe(scope: CoroutineScope, onEvent: (Event) -> Unit) = scope.launch { flow.collect(onEvent) }
    }

    private val channels = ConcurrentHashMap<String, Channel>()

    fun with(key: String): Channel = channels.getOrPut(key) { Channel() }
}
