package unnamed

import android.app.Activity
import java.util.function.Consumer

/** A window layout listener: [a] its Activity, [b] what it hands layouts to, [c] the last layout sent. */
class iv(@JvmField val a: Activity, @JvmField val b: Consumer<n30>) {
    @JvmField
    var c: n30? = null
}
