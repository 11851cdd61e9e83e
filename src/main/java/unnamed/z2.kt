package unnamed

/** Handles one method call from the Flutter side and answers it through [result]. */
interface z2 {
    fun i(call: q1, result: rm)
}
