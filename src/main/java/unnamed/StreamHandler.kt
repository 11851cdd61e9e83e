package unnamed

/** The stream handler an event channel's caller hands in. */
interface StreamHandler {
    /** A listener subscribed; events go to [sink]. */
    fun onListen(sink: EventSink)

    fun onCancel()
}
