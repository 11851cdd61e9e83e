package unnamed

import android.view.View

/** The view that key events are redispatched to. */
interface ViewDelegate {
    fun getRootView(): View
}
