// Small working replacement for the URL launcher plugin's in-app browser: a WebView that loads the
// "url" extra with the headers bundle "com.android.browser.headers", JavaScript and DOM storage
// as the "enableJavaScript" and "enableDomStorage" extras say.
package io.flutter.plugins.urllauncher

import android.app.Activity
import android.os.Bundle
import android.webkit.WebView

class WebViewActivity : Activity() {

    lateinit var webView: WebView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        webView = WebView(this)
        webView.settings.javaScriptEnabled = intent.getBooleanExtra("enableJavaScript", false)
        webView.settings.domStorageEnabled = intent.getBooleanExtra("enableDomStorage", false)
        val headers = intent.getBundleExtra("com.android.browser.headers")
        val headerMap = headers?.keySet()?.associateWith { headers.getString(it) ?: "" } ?: emptyMap()
        webView.loadUrl(intent.getStringExtra("url") ?: "", headerMap)
        setContentView(webView)
    }
}
