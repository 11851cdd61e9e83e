package unnamed

/** A flow collector. */
interface nd {
    suspend fun emit(value: Any?)
}
