package unnamed

import android.content.Context

/** The task the URL instance keeps: its [kind] and the [context] it was made for. */
class ContextTask(@JvmField val kind: Int, @JvmField val context: Context)
