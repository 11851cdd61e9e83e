package unnamed

/** One responder's reply for one event: whether it is [answered] yet, and the event's [tracker]. */
class KeyEventReply {
    @JvmField
    var answered = false

    @JvmField
    var tracker: KeyEventTracker? = null

    /** Called once by the responder with whether it handled the event. */
    fun reply(handled: Boolean) {
        answered = true
        tracker!!.onResponderReply(handled)
    }
}
