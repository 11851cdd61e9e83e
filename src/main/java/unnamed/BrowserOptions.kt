package unnamed

/** Browser options: whether a Custom Tab shows the page title. */
class BrowserOptions(@JvmField val showTitle: Boolean)
