package unnamed

import android.app.Activity
import android.os.Bundle
import android.provider.Settings

/**
 * The launcher Activity. It builds the projector method-channel handler; the Flutter engine (not
 * part of this project) delivers the channel's calls to [handler].
 */
class MainActivity : Activity() {

    lateinit var handler: ProjectorPlugin

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        handler = ProjectorPlugin(displayOptions, null, this)
    }

    companion object {
        /** Display option keys sent from Flutter, to the Settings.System names they switch. */
        @JvmField
        val displayOptions: Map<String, String> = mapOf(
            "auto_rotate" to Settings.System.ACCELEROMETER_ROTATION,
            "auto_brightness" to Settings.System.SCREEN_BRIGHTNESS_MODE,
        )
    }
}
