package unnamed

import java.nio.ByteBuffer
import java.util.concurrent.atomic.AtomicReference

/**
 * The event sink of one stream. What it sends reaches the other side only while it is still the
 * active sink held in the plugin's state.
 */
class mb(private val plugin: ProjectorPlugin) {

    fun success(event: Any?) {
        send { it.c.b(event) }
    }

    fun error(code: String, message: String?, details: Any?) {
        send { it.c.d(code, message, details) }
    }

    fun endOfStream() {
        send { null }
    }

    private fun send(encode: (ob) -> ByteBuffer?) {
        if ((plugin.state as AtomicReference<*>).get() !== this) return
        val channel = plugin.context as ob
        channel.a(channel.b, encode(channel))
    }
}
