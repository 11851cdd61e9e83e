package unnamed

/** A start-up initialisation failed. */
class StartupException(cause: Throwable) : RuntimeException(cause)
