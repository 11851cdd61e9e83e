/*
 * Tests a SharedPreferences-backed store built from ProjectorPlugin with a ListEncoder and the
 * application context. PreferenceOptions(null) selects the default file, packageName plus
 * "_preferences", while a given name selects that file instead. Values are written through typed
 * setters and read back through getters, getAll and getKeys, which accept an optional allow list.
 * A string list is stored either platform encoded or as a JSON string behind a marker, and
 * getStringList reports which kind a key holds.
 */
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
    private val prefs = ProjectorPlugin(null, ListEncoder(3), context)
    private val default = PreferenceOptions(null)
    /**
     * The file is fetched afresh on each read, so it reflects writes made through the store. Mode
     * 0 is MODE_PRIVATE.
     */
    private val defaultFile get() = context.getSharedPreferences(context.packageName + "_preferences", 0)

    @Test
    fun everyValueTypeRoundTrips() {
        prefs.setBool("flag", true, default)
        prefs.setString("name", "projector", default)
        // 1 shl 40 is 1099511627776, which is past the Int range, so this round trip checks that
        // longs are not narrowed.
        prefs.setLong("count", 1L shl 40, default)
        prefs.setDouble("ratio", 0.25, default)
        prefs.setPlatformEncodedStringList("inputs", listOf("HDMI 1", "AV"), default)
        assertEquals(true, prefs.getBool("flag", default))
        assertEquals("projector", prefs.getString("name", default))
        assertEquals(1L shl 40, prefs.getLong("count", default))
        assertEquals(0.25, prefs.getDouble("ratio", default)!!, 0.0)
        assertEquals(listOf("HDMI 1", "AV"), prefs.getPlatformEncodedStringList("inputs", default))
        assertEquals(StringListLookupResultType.PLATFORM_ENCODED, prefs.getStringList("inputs", default)!!.type)
        assertEquals(
            mapOf("flag" to true, "name" to "projector", "count" to (1L shl 40), "ratio" to 0.25, "inputs" to listOf("HDMI 1", "AV")),
            prefs.getAll(null, default),
        )
        prefs.clear(null, default)
        // A null allow list clears every key the store manages.
        assertEquals(emptyList<String>(), prefs.getKeys(null, default))
        assertNull(prefs.getBool("flag", default))
    }

    @Test
    fun namedFileIsKeptApartFromTheDefault() {
        prefs.setString("key", "named", PreferenceOptions("projector_settings"))
        assertEquals("named", context.getSharedPreferences("projector_settings", 0).getString("key", null))
        assertNull(prefs.getString("key", default))
    }

    @Test
    fun allowListFiltersKeysValuesAndClearing() {
        prefs.setBool("kept", true, default)
        prefs.setBool("other", false, default)
        // A float is written directly, bypassing the store.
        defaultFile.edit().putFloat("float", 1f).apply()
        // The float entry is left out of both keys and values, and it survives clearing even when
        // it is allowed. "other" is missing from getKeys only because the allow list leaves it
        // out.
        assertEquals(listOf("kept"), prefs.getKeys(listOf("kept", "float"), default))
        assertEquals(mapOf("kept" to true, "other" to false), prefs.getAll(null, default))
        prefs.clear(listOf("other", "float"), default)
        assertEquals(setOf("kept", "float"), defaultFile.all.keys)
    }

    @Test
    fun listMarkerWithBangIsAJsonListNotAPlatformList() {
        // A marker prefix followed by "!" and a JSON array denotes a JSON-encoded list.
        val json = "VGhpcyBpcyB0aGUgcHJlZml4IGZvciBhIGxpc3Qu![\"a\"]"
        prefs.setEncodedStringList("json", json, default)
        prefs.setString("plain", "text", default)
        assertNull(prefs.getPlatformEncodedStringList("json", default))
        assertNull(prefs.getPlatformEncodedStringList("plain", default))
        assertEquals(json, prefs.getStringList("json", default)!!.jsonEncodedValue)
        assertEquals(StringListLookupResultType.JSON_ENCODED, prefs.getStringList("json", default)!!.type)
        // A plain string is classed UNEXPECTED_STRING, while an absent key gives null.
        assertEquals(StringListLookupResultType.UNEXPECTED_STRING, prefs.getStringList("plain", default)!!.type)
        assertNull(prefs.getStringList("absent", default))
        // getAll returns the stored JSON text unchanged for such an entry.
        assertEquals(json, prefs.getAll(null, default)["json"])
    }

    @Test
    fun oldIntIsReadAsLongAndSetsAsLists() {
        // An Int written directly must read back as 7L, and a string set must appear as a list.
        defaultFile.edit().putInt("old", 7).putStringSet("set", setOf("x")).apply()
        assertEquals(7L, prefs.getLong("old", default))
        assertEquals(listOf("x"), prefs.getAll(null, default)["set"])
    }
}
