package unnamed

import android.os.Trace

object Tracing {
    /** Whether tracing is on (Android 10+). */
    @JvmStatic
    fun isEnabled(): Boolean = Trace.isEnabled()
}
