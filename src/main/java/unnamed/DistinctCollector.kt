package unnamed

import kotlinx.coroutines.flow.FlowCollector

/**
 * Passes a value on to [collector] only when it is the first, or when its key from [keySelector]
 * is not equivalent, by [areEquivalent], to the key of the last value passed on.
 */
class DistinctCollector(
    private val collector: FlowCollector<Any?>,
    private val keySelector: (Any?) -> Any?,
    private val areEquivalent: (Any?, Any?) -> Boolean,
) : FlowCollector<Any?> {
    private var passedAny = false
    private var lastKey: Any? = null

    override suspend fun emit(value: Any?) {
        val key = keySelector(value)
        if (passedAny && areEquivalent(lastKey, key)) return
        passedAny = true
        lastKey = key
        collector.emit(value)
    }
}
