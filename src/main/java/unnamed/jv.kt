package unnamed

import java.util.concurrent.CopyOnWriteArrayList

/** The window layout listeners, [b]. */
class jv {
    @JvmField
    val b = CopyOnWriteArrayList<iv>()
}
