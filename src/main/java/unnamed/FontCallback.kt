package unnamed

import android.graphics.Typeface

/** Told how a font request ended. */
interface FontCallback {
    /** The font could not be loaded. */
    fun onFontRetrievalFailed()

    /** The font was loaded. */
    fun onFontRetrieved(typeface: Typeface)
}
