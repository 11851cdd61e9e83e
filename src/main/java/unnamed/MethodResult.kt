package unnamed

/** The reply to one method call, handed in by the host. */
interface MethodResult {
    /** Success, with the value sent back to the Flutter side. */
    fun success(value: Any?)

    /** The method is not implemented. */
    fun notImplemented()
}
