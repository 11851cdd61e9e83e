package unnamed

import java.util.concurrent.TimeUnit

object ProcessWaiter {
    private const val TIMEOUT_SECONDS = 10L

    /** Waits for [process] at most [TIMEOUT_SECONDS] and says whether it exited in that time. */
    @JvmStatic
    fun awaitExit(process: Process): Boolean = process.waitFor(TIMEOUT_SECONDS, TimeUnit.SECONDS)
}
