package unnamed

/** One responder's reply for one event: [a] whether it answered yet, [b] the event's tracker. */
class sj {
    @JvmField
    var a = false

    @JvmField
    var b: tj? = null

    /** Called once by the responder with whether it handled the event. */
    fun c(handled: Boolean) {
        a = true
        b!!.a(handled)
    }
}
