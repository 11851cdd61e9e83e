package unnamed

import android.app.ActivityOptions

/** Android 16+ (API 36) settings of a Custom Tab's launch. */
object LaunchOptionsApi36 {
    /**
     * Whether touches outside a partial Custom Tab reach the app behind it
     * (ActivityOptions.setAllowPassThroughOnTouchOutside, which is newer than the SDK this builds
     * against, hence the reflective call).
     */
    @JvmStatic
    fun setAllowPassThroughOnTouchOutside(options: ActivityOptions, allowed: Boolean) {
        ActivityOptions::class.java.getMethod("setAllowPassThroughOnTouchOutside", Boolean::class.javaPrimitiveType)
            .invoke(options, allowed)
    }
}
