package unnamed

import android.view.KeyEvent

/**
 * Counts the replies for one event. When every responder of [plugin] has answered and none
 * handled the event, the plugin's onUnhandled runs.
 */
class KeyEventTracker(private val plugin: ProjectorPlugin, private val event: KeyEvent) {
    private var unanswered = (plugin.store as Array<*>).size
    private var handled = false

    fun onResponderReply(handledByResponder: Boolean) {
        unanswered--
        handled = handled || handledByResponder
        if (unanswered == 0 && !handled) {
            plugin.onUnhandled(event)
        }
    }
}
