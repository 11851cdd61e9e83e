package unnamed

/** One `<font>` entry of a font family: [a] its font resource, [b] its weight, [c] whether it is italic. */
class fe(@JvmField val a: Int, @JvmField val b: Int, @JvmField val c: Boolean)
