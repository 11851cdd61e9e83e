package unnamed

/** Marks the plugin as one the host may hold; it has no members. */
interface Plugin
