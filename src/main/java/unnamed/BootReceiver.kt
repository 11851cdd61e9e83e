package unnamed

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/** Starts [MainActivity] after boot when the boot-start flag (setBootStart) is set. */
class BootReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != Intent.ACTION_BOOT_COMPLETED) return
        if (ProjectorPlugin(null, null, context).getBootStart()) {
            context.startActivity(Intent(context, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }
    }
}
