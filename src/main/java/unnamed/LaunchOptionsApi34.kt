package unnamed

import android.app.ActivityOptions

/** Android 14+ (API 34) settings of a Custom Tab's launch. */
object LaunchOptionsApi34 {
    /** Shares the app's identity with the browser (ActivityOptions.setShareIdentityEnabled). */
    @JvmStatic
    fun setShareIdentityEnabled(options: ActivityOptions) {
        options.setShareIdentityEnabled(true)
    }
}
