package unnamed

import android.view.inputmethod.InputConnection
import android.view.inputmethod.InputMethodManager

/** The text input: [b] the InputMethodManager, [j] the current InputConnection, or null. */
class ti(@JvmField val b: InputMethodManager) {
    @JvmField
    var j: InputConnection? = null
}
