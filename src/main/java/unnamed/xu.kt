package unnamed

/** Whether two keys are equivalent. */
fun interface xu {
    fun a(old: Any?, new: Any?): Boolean
}
