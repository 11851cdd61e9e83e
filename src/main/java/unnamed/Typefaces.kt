package unnamed

import android.content.Context
import android.content.res.Resources
import android.graphics.Typeface
import android.os.Handler
import android.os.Looper
import android.util.TypedValue
import kotlin.math.abs

object Typefaces {
    /** The font file loader. */
    @JvmField
    val fileLoader = FontFileLoader()

    /** The typeface cache. */
    @JvmField
    val cache = TypefaceCache()

    /** The cache key of one font resource in one style. */
    @JvmStatic
    fun cacheKey(resources: Resources, id: Int, path: String, cookie: Int, style: Int): String =
        "${System.identityHashCode(resources)}-$id-$path-$cookie-$style"

    /**
     * The typeface for a parsed font [family]: the entry that best fits [style] is loaded, cached
     * under the family's key and handed to [callback] on the main thread; failure calls
     * [callback].onFontRetrievalFailed() and gives null.
     */
    @JvmStatic
    fun loadFamily(context: Context, family: List<FontEntry>, resources: Resources, id: Int, path: String, cookie: Int, style: Int, callback: FontCallback): Typeface? {
        val weight = if (style and Typeface.BOLD != 0) 700 else 400
        val italic = style and Typeface.ITALIC != 0
        val best = family.minByOrNull { abs(it.weight - weight) * 2 + if (it.italic == italic) 0 else 1 }
        val typeface = best?.let {
            val value = TypedValue()
            resources.getValue(it.resourceId, value, true)
            fileLoader.load(context, resources, it.resourceId, value.string.toString(), style)
        }
        if (typeface == null) {
            callback.onFontRetrievalFailed()
            return null
        }
        cache.put(cacheKey(resources, id, path, cookie, style), typeface)
        Handler(Looper.getMainLooper()).post(FontRetrievedTask(5, callback, typeface))
        return typeface
    }
}
