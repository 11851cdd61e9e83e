package unnamed

import java.nio.ByteBuffer

/** Handles one binary message and answers it through [reply]. */
interface vt {
    fun n(buffer: ByteBuffer, reply: w7)
}
