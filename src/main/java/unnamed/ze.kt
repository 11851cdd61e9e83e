package unnamed

import io.flutter.embedding.engine.FlutterJNI
import java.util.concurrent.ExecutorService

/** The loader: [a] and [b] its initialised and started flags, [f] the engine bridge, [g] its executor. */
class ze {
    @JvmField
    var a = false

    @JvmField
    var b = false

    @JvmField
    var f: FlutterJNI? = null

    @JvmField
    var g: ExecutorService? = null
}
