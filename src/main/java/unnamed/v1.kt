package unnamed

import android.graphics.Typeface

/** Told how a font request ended. */
interface v1 {
    /** The font could not be loaded. */
    fun a()

    /** The font was loaded. */
    fun b(typeface: Typeface)
}
