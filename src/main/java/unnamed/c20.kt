package unnamed

/** WebView options: [a] enable JavaScript, [b] enable DOM storage, [c] the request headers. */
class c20(@JvmField val a: Boolean, @JvmField val b: Boolean, @JvmField val c: Map<String, String>)
