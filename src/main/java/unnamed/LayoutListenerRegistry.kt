package unnamed

import java.util.concurrent.CopyOnWriteArrayList

/** The window layout [listeners]. */
class LayoutListenerRegistry {
    @JvmField
    val listeners = CopyOnWriteArrayList<LayoutChangeListener>()
}
