package unnamed

import android.os.Trace

object qy {
    /** Whether tracing is on (Android 10+). */
    @JvmStatic
    fun c(): Boolean = Trace.isEnabled()
}
