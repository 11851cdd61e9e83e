package unnamed

import io.flutter.embedding.engine.FlutterJNI
import java.util.concurrent.ExecutorService

/** The loader: its [initialized] and [started] flags, the engine bridge [flutterJNI], and its [executorService]. */
class FlutterLoader {
    @JvmField
    var initialized = false

    @JvmField
    var started = false

    @JvmField
    var flutterJNI: FlutterJNI? = null

    @JvmField
    var executorService: ExecutorService? = null
}
