package unnamed

import android.os.Build
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ChannelTest {
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    /** Delivers one call to MainActivity's handler and returns its reply ("not implemented" for b()). */
    private fun call(method: String, vararg args: Pair<String, Any?>): Any? {
        var reply: Any? = "no reply"
        activity.handler.i(q1(method, mapOf(*args)), object : rm {
            override fun d(value: Any?) { reply = value }
            override fun b() { reply = "not implemented" }
        })
        return reply
    }

    @Test
    fun deviceInfoGivesModelAndSdk() {
        val info = call("getDeviceInfo") as Map<*, *>
        assertEquals(Build.MODEL, info["model"])
        assertEquals("35", info["sdk"])
    }
}
