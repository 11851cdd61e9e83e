package unnamed

/** Holds the [registry] of window layout listeners. */
class WindowLayoutBackend(@JvmField val registry: LayoutListenerRegistry)
