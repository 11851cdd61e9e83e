package unnamed

import android.content.Context

/** The task the URL instance keeps: its kind [a] and the [b] context it was made for. */
class go(@JvmField val a: Int, @JvmField val b: Context)
