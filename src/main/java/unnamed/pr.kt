package unnamed

import android.content.Context
import android.graphics.drawable.Drawable

/** The shared resource manager. */
class pr private constructor() {

    /** The drawable for resource [id], styled by [context]'s theme. */
    fun d(context: Context, id: Int): Drawable? = context.getDrawable(id)

    companion object {
        private val shared = pr()

        @JvmStatic
        fun c(): pr = shared
    }
}
