package unnamed

/** Handles one method call from the Flutter side and answers it through [result]. */
interface MethodCallHandler {
    fun onMethodCall(call: MethodCall, result: MethodResult)
}
