package unnamed

import android.graphics.Typeface

/** Hands [typeface] to [callback]; posted to the main thread. [kind] is the task kind. */
class FontRetrievedTask(@JvmField val kind: Int, @JvmField val callback: FontCallback, @JvmField val typeface: Typeface) : Runnable {
    override fun run() {
        callback.onFontRetrieved(typeface)
    }
}
