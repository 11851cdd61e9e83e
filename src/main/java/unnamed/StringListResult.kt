package unnamed

/** A stored list lookup: the raw [jsonEncodedValue] (for JSON-encoded lists) and how it is encoded. */
class StringListResult(@JvmField val jsonEncodedValue: String?, @JvmField val type: StringListLookupResultType)
