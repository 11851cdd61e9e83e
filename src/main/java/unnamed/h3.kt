package unnamed

/** Browser options: [a] whether a Custom Tab shows the page title. */
class h3(@JvmField val a: Boolean)
