package unnamed

/** Thrown when a URL is to be opened and there is no current Activity. */
class NoActivityException : IllegalStateException("Opening a URL requires a foreground Activity.")
