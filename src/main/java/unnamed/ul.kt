package unnamed

import android.graphics.Typeface
import android.util.LruCache

/** The typeface cache, by key. */
class ul {
    private val cache = LruCache<String, Typeface>(16)

    fun a(key: String): Typeface? = cache.get(key)

    fun b(key: String, typeface: Typeface) {
        cache.put(key, typeface)
    }
}
