package unnamed

import java.nio.ByteBuffer

/**
 * An event channel: [b] its name, [c] its codec, and [a] the host's way to send a message on a
 * named channel to the Flutter side.
 */
class ob(@JvmField val b: String, @JvmField val c: mc, @JvmField val a: (String, ByteBuffer?) -> Unit)
