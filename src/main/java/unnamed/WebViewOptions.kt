package unnamed

/** WebView options: whether JavaScript and DOM storage are on, and the request headers. */
class WebViewOptions(@JvmField val enableJavaScript: Boolean, @JvmField val enableDomStorage: Boolean, @JvmField val headers: Map<String, String>)
