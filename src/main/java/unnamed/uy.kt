package unnamed

import android.content.Context
import android.content.res.Resources
import android.graphics.Typeface
import android.os.Handler
import android.os.Looper
import android.util.TypedValue
import kotlin.math.abs

object uy {
    /** The font file loader. */
    @JvmField
    val a = uz()

    /** The typeface cache. */
    @JvmField
    val b = ul()

    /** The cache key of one font resource in one style. */
    @JvmStatic
    fun b(resources: Resources, id: Int, path: String, cookie: Int, style: Int): String =
        "${System.identityHashCode(resources)}-$id-$path-$cookie-$style"

    /**
     * The typeface for a parsed font [family]: the entry that best fits [style] is loaded, cached
     * under the family's key and handed to [callback] on the main thread; failure calls
     * [callback].a() and gives null.
     */
    @JvmStatic
    fun a(context: Context, family: List<fe>, resources: Resources, id: Int, path: String, cookie: Int, style: Int, callback: v1): Typeface? {
        val weight = if (style and Typeface.BOLD != 0) 700 else 400
        val italic = style and Typeface.ITALIC != 0
        val best = family.minByOrNull { abs(it.b - weight) * 2 + if (it.c == italic) 0 else 1 }
        val typeface = best?.let {
            val value = TypedValue()
            resources.getValue(it.a, value, true)
            a.h(context, resources, it.a, value.string.toString(), style)
        }
        if (typeface == null) {
            callback.a()
            return null
        }
        b.b(b(resources, id, path, cookie, style), typeface)
        Handler(Looper.getMainLooper()).post(c6(5, callback, typeface))
        return typeface
    }
}
