package unnamed

import android.content.Context
import android.content.res.Resources
import android.graphics.Typeface
import android.util.Log
import java.io.File

/** Loads one font file resource. */
class FontFileLoader {

    /** Copies the font resource [id] to a temporary file and loads it; null on failure. */
    fun load(context: Context, resources: Resources, id: Int, path: String, style: Int): Typeface? {
        var file: File? = null
        return try {
            file = File.createTempFile("font", null, context.cacheDir)
            resources.openRawResource(id).use { input -> file.outputStream().use { input.copyTo(it) } }
            Typeface.createFromFile(file)
        } catch (e: Exception) {
            Log.e("TypefaceCompat", "Failed to load font $path (style $style)", e)
            null
        } finally {
            file?.delete()
        }
    }
}
