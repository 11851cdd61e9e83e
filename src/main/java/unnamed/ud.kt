package unnamed

/**
 * Passes a value on to [collector] only when it is the first, or when its key from [keySelector]
 * is not equivalent, by [equivalence], to the key of the last value passed on.
 */
class ud(private val collector: nd, private val keySelector: lp, private val equivalence: xu) : nd {
    private var passedAny = false
    private var lastKey: Any? = null

    override suspend fun emit(value: Any?) {
        val key = keySelector.a(value)
        if (passedAny && equivalence.a(lastKey, key)) return
        passedAny = true
        lastKey = key
        collector.emit(value)
    }
}
