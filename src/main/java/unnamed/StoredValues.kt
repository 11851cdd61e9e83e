package unnamed

object StoredValues {
    private const val LIST_PREFIX = "VGhpcyBpcyB0aGUgcHJlZml4IGZvciBhIGxpc3Qu"
    private const val DOUBLE_PREFIX = "VGhpcyBpcyB0aGUgcHJlZml4IGZvciBEb3VibGUu"

    /** Whether an entry is taken: its key is allowed (or there is no allow list) and its value is of a type this API carries. */
    @JvmStatic
    fun isAllowed(key: String, value: Any?, allowList: Set<String>?): Boolean {
        val carried = value is Boolean || value is Long || value is Int || value is Double ||
            value is String || value is Set<*>
        return (allowList == null || allowList.contains(key)) && carried
    }

    /** A stored value back to what the caller gets. */
    @JvmStatic
    fun decode(value: Any?, encoder: ListEncoder): Any? = when {
        value is String && value.startsWith(LIST_PREFIX) ->
            if (value.startsWith("$LIST_PREFIX!")) value else encoder.decode(value.substring(LIST_PREFIX.length))
        value is String && value.startsWith(DOUBLE_PREFIX) -> value.substring(DOUBLE_PREFIX.length).toDouble()
        value is Set<*> -> value.toList()
        else -> value
    }
}
