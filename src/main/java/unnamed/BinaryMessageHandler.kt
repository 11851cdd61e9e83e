package unnamed

import java.nio.ByteBuffer

/** Handles one binary message and answers it through [reply]. */
interface BinaryMessageHandler {
    fun onMessage(buffer: ByteBuffer, reply: BinaryReply)
}
