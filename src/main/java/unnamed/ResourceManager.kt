package unnamed

import android.content.Context
import android.graphics.drawable.Drawable

/** The shared resource manager. */
class ResourceManager private constructor() {

    /** The drawable for resource [id], styled by [context]'s theme. */
    fun getDrawable(context: Context, id: Int): Drawable? = context.getDrawable(id)

    companion object {
        private val shared = ResourceManager()

        @JvmStatic
        fun get(): ResourceManager = shared
    }
}
