package unnamed

/** One `<font>` entry of a font family: its font resource, its weight, and whether it is italic. */
class FontEntry(@JvmField val resourceId: Int, @JvmField val weight: Int, @JvmField val italic: Boolean)
