package unnamed

import android.content.Context

/** A start-up initialiser, named by a library in its manifest meta-data; it needs a no-arg constructor. */
interface Initializer {
    /** The initialisers that must run first. */
    fun dependencies(): List<Class<out Initializer>>

    /** Creates this initialiser's value. */
    fun create(context: Context): Any?
}
