package unnamed

import android.view.View

/** A view delegate: its root view, and in [textInput] the text input that key events may type into. */
class TextInputViewDelegate(private val rootView: View, @JvmField val textInput: TextInput) : ViewDelegate {
    override fun getRootView(): View = rootView
}
