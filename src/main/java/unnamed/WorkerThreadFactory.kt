package unnamed

import java.util.concurrent.ThreadFactory

/** Makes the loader's worker threads; [threadCount] numbers them. */
class WorkerThreadFactory : ThreadFactory {
    @JvmField
    var threadCount = 0

    @Synchronized
    override fun newThread(runnable: Runnable): Thread = Thread(runnable, "flutter-worker-${threadCount++}")
}
