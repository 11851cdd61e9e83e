package unnamed

/** The stream handler an event channel's caller hands in. */
interface nb {
    /** A listener subscribed; events go to [sink]. */
    fun h(sink: mb)

    fun onCancel()
}
