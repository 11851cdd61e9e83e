package unnamed

import java.util.concurrent.ThreadFactory

/** Makes the loader's worker threads; [a] numbers them. */
class te : ThreadFactory {
    @JvmField
    var a = 0

    @Synchronized
    override fun newThread(runnable: Runnable): Thread = Thread(runnable, "flutter-worker-${a++}")
}
