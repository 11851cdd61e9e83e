package unnamed

import android.graphics.Typeface

/** Hands [c] to the font callback [b]; posted to the main thread. [a] is the task kind. */
class c6(@JvmField val a: Int, @JvmField val b: v1, @JvmField val c: Typeface) : Runnable {
    override fun run() {
        b.b(c)
    }
}
