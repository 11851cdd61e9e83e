package unnamed

import java.nio.ByteBuffer

/** The answer to one binary message; null means no reply. */
interface w7 {
    fun a(reply: ByteBuffer?)
}
