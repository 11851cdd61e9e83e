package unnamed

import java.nio.ByteBuffer

/**
 * An event channel: its [name], its [codec], and [send], the host's way to send a message on a
 * named channel to the Flutter side.
 */
class EventChannel(@JvmField val name: String, @JvmField val codec: JsonMethodCodec, @JvmField val send: (String, ByteBuffer?) -> Unit)
