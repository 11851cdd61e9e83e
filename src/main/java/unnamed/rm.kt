package unnamed

/** The reply to one method call, handed in by the host. */
interface rm {
    /** Success, with the value sent back to the Flutter side. */
    fun d(value: Any?)

    /** The method is not implemented. */
    fun b()
}
