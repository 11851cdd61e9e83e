package unnamed

import android.view.View

/** A view delegate: its root view, and in [l] the text input that key events may type into. */
class tf(private val rootView: View, @JvmField val l: ti) : vj {
    override fun getRootView(): View = rootView
}
