package unnamed

import android.view.inputmethod.InputConnection
import android.view.inputmethod.InputMethodManager

/** The text input: its [inputMethodManager], and the current [connection], or null. */
class TextInput(@JvmField val inputMethodManager: InputMethodManager) {
    @JvmField
    var connection: InputConnection? = null
}
