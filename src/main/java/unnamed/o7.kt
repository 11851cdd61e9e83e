package unnamed

import android.app.ActivityOptions

/** Android 14+ (API 34) settings of a Custom Tab's launch. */
object o7 {
    /** Shares the app's identity with the browser (ActivityOptions.setShareIdentityEnabled). */
    @JvmStatic
    fun a(options: ActivityOptions) {
        options.setShareIdentityEnabled(true)
    }
}
