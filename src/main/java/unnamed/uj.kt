package unnamed

import android.view.KeyEvent

/** A key responder: it answers later, once, through [reply]. */
interface uj {
    fun k(event: KeyEvent, reply: sj)
}
