package unnamed

/** The key of a value. */
fun interface lp {
    fun a(value: Any?): Any?
}
