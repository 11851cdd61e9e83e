package unnamed

import java.nio.ByteBuffer
import java.util.concurrent.atomic.AtomicReference

/**
 * The event sink of one stream. What it sends reaches the other side only while it is still the
 * active sink held in the plugin's state.
 */
class EventSink(private val plugin: ProjectorPlugin) {

    fun success(event: Any?) {
        send { it.codec.encodeSuccessEnvelope(event) }
    }

    fun error(code: String, message: String?, details: Any?) {
        send { it.codec.encodeErrorEnvelope(code, message, details) }
    }

    fun endOfStream() {
        send { null }
    }

    private fun send(encode: (EventChannel) -> ByteBuffer?) {
        if ((plugin.state as AtomicReference<*>).get() !== this) return
        val channel = plugin.context as EventChannel
        channel.send(channel.name, encode(channel))
    }
}
