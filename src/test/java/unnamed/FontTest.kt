/*
 * Checks that ProjectorPlugin, built over the test_values TypedArray, returns drawables and loads
 * fonts by array index. getFont returns the typeface directly and also posts the outcome to a
 * FontCallback on the main looper. For that reason the font() helper idles the Robolectric main
 * looper before `outcomes` is checked. `outcomes` collects each delivered Typeface, or the string
 * "failed" when loading fails. The tests cover caching per index and style, the two failure paths,
 * and reading after recycle.
 */
package unnamed

import android.content.Context
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class FontTest {
    private val context: Context = RuntimeEnvironment.getApplication()

    // test_values: drawable, font file, font family, XML without font-family, a string, a colour.
    private val values = context.resources.obtainTypedArray(
        context.resources.getIdentifier("test_values", "array", context.packageName))
    private val plugin = ProjectorPlugin(context, values)
    private val outcomes = mutableListOf<Any>()
    private val callback = object : FontCallback {
        override fun onFontRetrievalFailed() { outcomes += "failed" }
        override fun onFontRetrieved(typeface: Typeface) { outcomes += typeface }
    }

    /** Asks for the font at [index] and returns it, after the main thread ran what was posted. */
    private fun font(index: Int, style: Int = Typeface.NORMAL): Typeface? =
        plugin.getFont(index, style, callback).also { shadowOf(Looper.getMainLooper()).idle() }

    @Test
    fun drawableComesFromItsResourceOrTheArray() {
        // Index 0 inflates to a GradientDrawable and the colour at index 5 becomes a
        // ColorDrawable.
        assertTrue(plugin.getDrawable(0) is GradientDrawable)
        assertTrue(plugin.getDrawable(5) is ColorDrawable)
    }

    @Test
    fun fontFileIsLoadedAndPostedToTheCallback() {
        val typeface = plugin.getFont(1, Typeface.NORMAL, callback)
        assertNotNull(typeface)
        // The callback is posted rather than called inline, so nothing is recorded until the
        // looper runs.
        assertTrue(outcomes.isEmpty())
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf<Any?>(typeface), outcomes)
    }

    @Test
    fun fontFamilyLoadsItsBestEntry() {
        val typeface = font(2, Typeface.BOLD)
        assertNotNull(typeface)
        assertEquals(listOf<Any?>(typeface), outcomes)
    }

    @Test
    fun secondCallHitsTheCachePerStyle() {
        val first = font(1)
        // A cache hit returns the same instance and still notifies the callback, which is why two
        // entries follow. Asking for BOLD at the same index gives a different object, so the cache
        // is keyed by style as well as index.
        assertSame(first, font(1))
        assertEquals(listOf<Any?>(first, first), outcomes)
        assertNotSame(first, font(1, Typeface.BOLD))
        val family = font(2)
        assertSame(family, font(2))
    }

    @Test
    fun fontFailuresReachTheCallback() {
        assertNull(font(3))  // no font-family tag
        assertNull(font(4))  // a string, whose value is not a path under res/
        // Each failure reaches the callback as "failed" while getFont returns null.
        assertEquals(listOf("failed", "failed"), outcomes)
    }

    @Test
    fun recycledArrayCannotBeRead() {
        plugin.recycle()
        // Android throws a RuntimeException when a recycled TypedArray is read.
        assertThrows(RuntimeException::class.java) { plugin.getDrawable(0) }
    }
}
