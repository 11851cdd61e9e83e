package unnamed

import android.app.Activity
import java.util.function.Consumer

/** A window layout listener: its [activity], the [callback] it hands layouts to, and the [lastLayout] sent. */
class LayoutChangeListener(@JvmField val activity: Activity, @JvmField val callback: Consumer<WindowLayoutInfo>) {
    @JvmField
    var lastLayout: WindowLayoutInfo? = null
}
