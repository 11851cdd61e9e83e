package unnamed

import android.view.KeyEvent

/** A key responder: it answers later, once, through [reply]. */
interface KeyResponder {
    fun handleEvent(event: KeyEvent, reply: KeyEventReply)
}
