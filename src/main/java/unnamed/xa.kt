package unnamed

import org.json.JSONArray

/** Mode 3 is the string-list encoder: a list becomes a JSON array, which never begins with "!". */
class xa(@JvmField val a: Int) {

    fun f(list: List<String>): String = JSONArray(list).toString()

    fun e(encoded: String): List<String> {
        val array = JSONArray(encoded)
        return List(array.length()) { array.getString(it) }
    }
}
