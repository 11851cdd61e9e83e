package unnamed

/** A start-up initialisation failed. */
class w5(cause: Throwable) : RuntimeException(cause)
