package unnamed

/** Holds [h], the window layout listeners. */
class ap(@JvmField val h: jv)
