package unnamed

import org.json.JSONArray

/** Mode 3 is the string-list encoder: a list becomes a JSON array, which never begins with "!". */
class ListEncoder(@JvmField val mode: Int) {

    fun encode(list: List<String>): String = JSONArray(list).toString()

    fun decode(encoded: String): List<String> {
        val array = JSONArray(encoded)
        return List(array.length()) { array.getString(it) }
    }
}
