package unnamed

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/**
 * Does only the host's part: starts MainActivity under Robolectric and delivers method calls to
 * its handler as the Flutter side would, printing each reply.
 */
@RunWith(RobolectricTestRunner::class)
class Example {

    @Test
    fun deliverCalls() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        fun call(method: String, args: Map<String, Any?>? = null) {
            activity.handler.onMethodCall(MethodCall(method, args), object : MethodResult {
                override fun success(value: Any?) = println("$method${args ?: ""} -> $value")
                override fun notImplemented() = println("$method -> not implemented")
            })
        }
        call("getDeviceInfo")
        call("setVolume", mapOf("value" to 40))
        call("getVolume")
        call("setDisplayOption", mapOf("key" to "auto_rotate", "enable" to true))
        call("getDisplayOption", mapOf("key" to "auto_rotate"))
        call("noSuchMethod")
    }
}
