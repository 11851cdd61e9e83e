package unnamed

import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class PreferencesTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    private val prefs = ProjectorPlugin(null, xa(3), context)
    private val default = wt(null)
    private val defaultFile get() = context.getSharedPreferences(context.packageName + "_preferences", 0)

    @Test
    fun everyValueTypeRoundTrips() {
        prefs.e("flag", true, default)
        prefs.l("name", "projector", default)
        prefs.m("count", 1L shl 40, default)
        prefs.q("ratio", 0.25, default)
        prefs.f("inputs", listOf("HDMI 1", "AV"), default)
        assertEquals(true, prefs.o("flag", default))
        assertEquals("projector", prefs.k("name", default))
        assertEquals(1L shl 40, prefs.p("count", default))
        assertEquals(0.25, prefs.d("ratio", default)!!, 0.0)
        assertEquals(listOf("HDMI 1", "AV"), prefs.g("inputs", default))
        assertEquals(pw.PLATFORM_ENCODED, prefs.j("inputs", default)!!.b)
        assertEquals(
            mapOf("flag" to true, "name" to "projector", "count" to (1L shl 40), "ratio" to 0.25, "inputs" to listOf("HDMI 1", "AV")),
            prefs.b(null, default),
        )
        prefs.h(null, default)
        assertEquals(emptyList<String>(), prefs.a(null, default))
        assertNull(prefs.o("flag", default))
    }

    @Test
    fun namedFileIsKeptApartFromTheDefault() {
        prefs.c("key", "named", wt("projector_settings"))
        assertEquals("named", context.getSharedPreferences("projector_settings", 0).getString("key", null))
        assertNull(prefs.k("key", default))
    }

    @Test
    fun allowListFiltersKeysValuesAndClearing() {
        prefs.e("kept", true, default)
        prefs.e("other", false, default)
        defaultFile.edit().putFloat("float", 1f).apply()
        assertEquals(listOf("kept"), prefs.a(listOf("kept", "float"), default))
        assertEquals(mapOf("kept" to true, "other" to false), prefs.b(null, default))
        prefs.h(listOf("other", "float"), default)
        assertEquals(setOf("kept", "float"), defaultFile.all.keys)
    }

    @Test
    fun listMarkerWithBangIsAJsonListNotAPlatformList() {
        val json = "VGhpcyBpcyB0aGUgcHJlZml4IGZvciBhIGxpc3Qu![\"a\"]"
        prefs.c("json", json, default)
        prefs.c("plain", "text", default)
        assertNull(prefs.g("json", default))
        assertNull(prefs.g("plain", default))
        assertEquals(json, prefs.j("json", default)!!.a)
        assertEquals(pw.JSON_ENCODED, prefs.j("json", default)!!.b)
        assertEquals(pw.UNEXPECTED_STRING, prefs.j("plain", default)!!.b)
        assertNull(prefs.j("absent", default))
        assertEquals(json, prefs.b(null, default)["json"])
    }

    @Test
    fun oldIntIsReadAsLongAndSetsAsLists() {
        defaultFile.edit().putInt("old", 7).putStringSet("set", setOf("x")).apply()
        assertEquals(7L, prefs.p("old", default))
        assertEquals(listOf("x"), prefs.b(null, default)["set"])
    }
}
