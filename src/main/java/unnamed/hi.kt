package unnamed

import android.content.Context

/** A start-up initialiser, named by a library in its manifest meta-data; it needs a no-arg constructor. */
interface hi {
    /** The initialisers that must run first. */
    fun a(): List<Class<out hi>>

    /** Creates this initialiser's value. */
    fun b(context: Context): Any?
}
