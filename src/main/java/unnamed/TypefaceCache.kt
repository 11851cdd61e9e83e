/*
 * Keeps loaded typefaces by key, at most 16, dropping the least recently used.
 */
package unnamed

import android.graphics.Typeface
import android.util.LruCache

/** The typeface cache, by key. */
class TypefaceCache {
    private val cache = LruCache<String, Typeface>(16)

    fun get(key: String): Typeface? = cache.get(key)

    fun put(key: String, typeface: Typeface) {
        cache.put(key, typeface)
    }
}
