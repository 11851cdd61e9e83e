package unnamed

import java.nio.ByteBuffer

/** The answer to one binary message; null means no reply. */
interface BinaryReply {
    fun reply(reply: ByteBuffer?)
}
