package unnamed

import org.json.JSONObject

/** A method call: [method] is the method name and [arguments] the argument object (a Map or a JSONObject). */
class MethodCall(@JvmField val method: String, @JvmField val arguments: Any?) {

    /** The named argument, or null when the arguments have no such key. */
    fun argument(key: String): Any? = when (val args = arguments) {
        is Map<*, *> -> args[key]
        is JSONObject -> args.opt(key).takeUnless { it == JSONObject.NULL }
        else -> null
    }
}
