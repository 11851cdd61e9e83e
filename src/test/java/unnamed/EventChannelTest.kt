/*
 * Drives a stream handler through ProjectorPlugin by feeding JSON method calls to onMessage and
 * reading both the call replies and the events sent to the host. Replies arrive through a
 * BinaryReply and are decoded in send(). Events go through the EventChannel's sender lambda into
 * `sent`. The handler keeps the sink it is given on listen, counts cancels, and throws on listen
 * while failListen is set. Listen and cancel must be answered with the success envelope "[null]",
 * and a sink must stop delivering once it is cancelled or replaced by a second listen.
 */
package unnamed

import java.nio.ByteBuffer
import java.util.concurrent.atomic.AtomicReference
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class EventChannelTest {
    private val sent = mutableListOf<String?>()
    private var sink: EventSink? = null
    private var cancels = 0
    private var failListen = false
    private val handler = object : StreamHandler {
        override fun onListen(sink: EventSink) {
            if (failListen) throw IllegalStateException("no source")
            this@EventChannelTest.sink = sink
        }
        override fun onCancel() { cancels++ }
    }
    /**
     * Every outgoing event passes through this lambda. A null buffer, which is how end of stream
     * arrives, is recorded as null so that it keeps its place in the list.
     */
    private val channel = EventChannel("projector/events", JsonMethodCodec()) { name, message ->
        assertEquals("projector/events", name)
        sent += message?.let { text(it) }
    }
    private val plugin = ProjectorPlugin(handler, AtomicReference<EventSink?>(null), channel)

    /**
     * Reading the remaining bytes advances the buffer's position, so each buffer can be decoded
     * only once.
     */
    private fun text(buffer: ByteBuffer) = String(ByteArray(buffer.remaining()).also { buffer.get(it) }, Charsets.UTF_8)

    /** Sends a method call as the host would and returns the reply's JSON, or null for no reply. */
    private fun send(method: String): String? {
        // The sentinel tells a reply callback that never ran apart from one that ran with a null
        // buffer. "pause" must return null, so the plugin has to call reply with null rather than
        // skip the reply.
        var replyText: String? = "no reply"
        plugin.onMessage(ByteBuffer.wrap("{\"method\":\"$method\",\"args\":null}".toByteArray()), object : BinaryReply {
            override fun reply(reply: ByteBuffer?) { replyText = reply?.let { text(it) } }
        })
        return replyText
    }

    @Test
    fun listenEventAndCancel() {
        assertEquals("[null]", send("listen"))
        sink!!.success(mapOf("input" to "HDMI 1"))
        assertEquals("[{\"input\":\"HDMI 1\"}]", sent.single())
        assertEquals("[null]", send("cancel"))
        assertEquals(1, cancels)
        // The cancelled sink must drop this event, so `sent` still holds only the one event from
        // before.
        sink!!.success("late")
        assertEquals(1, sent.size)
    }

    @Test
    fun errorsAndEndOfStreamReachTheOtherSide() {
        send("listen")
        sink!!.error("E1", "broken", 3)
        sink!!.endOfStream()
        // An error is sent as the array [code, message, details], and end of stream as a null
        // message.
        assertEquals(listOf("[\"E1\",\"broken\",3]", null), sent)
    }

    @Test
    fun secondListenCancelsTheFirstStream() {
        send("listen")
        val first = sink!!
        send("listen")
        assertEquals(1, cancels)
        // After the second listen the first sink is stale, so "old" must not appear and only "new"
        // reaches `sent`.
        first.success("old")
        sink!!.success("new")
        assertEquals(listOf("[\"new\"]"), sent)
    }

    @Test
    fun failuresAndUnknownMethodsAreAnswered() {
        // An error reply is the array [code, message, details]. A listen that threw leaves no
        // active stream, so cancelling afterwards fails the same way.
        assertEquals("[\"error\",\"No active stream to cancel\",null]", send("cancel"))
        failListen = true
        assertEquals("[\"error\",\"no source\",null]", send("listen"))
        assertEquals("[\"error\",\"No active stream to cancel\",null]", send("cancel"))
        assertNull(send("pause"))
    }
}
