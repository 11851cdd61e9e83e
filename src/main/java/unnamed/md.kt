package unnamed

/** A flow: collecting it hands each of its values to [collector]. */
interface md {
    suspend fun t(collector: nd)
}
