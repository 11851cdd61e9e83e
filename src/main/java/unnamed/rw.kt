package unnamed

/** A stored list lookup: the raw [a] value (for JSON-encoded lists) and how it is encoded. */
class rw(@JvmField val a: String?, @JvmField val b: pw)
