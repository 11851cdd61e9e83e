package unnamed

import org.json.JSONObject

/** A method call: [h] is the method name and [a] the argument object (a Map or a JSONObject). */
class q1(@JvmField val h: String?, @JvmField val a: Any?) {

    /** The named argument, or null when the arguments have no such key. */
    fun y(key: String): Any? = when (val args = a) {
        is Map<*, *> -> args[key]
        is JSONObject -> args.opt(key).takeUnless { it == JSONObject.NULL }
        else -> null
    }
}
