/*
 * Tests URL launching through ProjectorPlugin built on an activity. openUrl either starts a Custom
 * Tabs VIEW intent or opens WebViewActivity, depending on the headers and on whether any activity
 * resolves the tab intent. Robolectric's activity shadow records each started intent, and
 * started() takes the next one. isCustomTabsSupported is checked against entries added to the
 * shadow package manager.
 */
package unnamed

import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.content.pm.ServiceInfo
import android.net.Uri
import io.flutter.plugins.urllauncher.WebViewActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class UrlTest {
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    /**
     * With `state` set to the activity, launches can start; the plugin built on the application in
     * noActivityThrows has no state set.
     */
    private val launcher = ProjectorPlugin(activity, 13).apply { state = activity }

    /**
     * The web view options enable JavaScript and disable DOM storage, which the WebView intent's
     * extras reflect.
     */
    private fun open(headers: Map<String, String>) =
        launcher.openUrl("https://example.org/a", true, WebViewOptions(true, false, headers), BrowserOptions(true))

    private fun started(): Intent = shadowOf(activity).nextStartedActivity

    @Test
    fun customTabCarriesItsExtrasAndHeaders() {
        // Accept and content-language still allow a custom tab. The headers travel as a bundle
        // under the browser headers extra.
        assertTrue(open(mapOf("Accept" to "text/html", "content-language" to "en")))
        val intent = started()
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals(Uri.parse("https://example.org/a"), intent.data)
        assertEquals(1, intent.getIntExtra("android.support.customtabs.extra.TITLE_VISIBILITY", -1))
        assertTrue(intent.hasExtra("android.support.customtabs.extra.SESSION"))
        assertEquals("text/html", intent.getBundleExtra("com.android.browser.headers")!!.getString("Accept"))
    }

    @Test
    fun otherHeadersOpenTheWebView() {
        // An Authorization header sends the URL to the WebView instead, with the headers attached
        // in the same way.
        assertTrue(open(mapOf("Authorization" to "token")))
        val intent = started()
        assertEquals(WebViewActivity::class.java.name, intent.component?.className)
        assertEquals("https://example.org/a", intent.getStringExtra("url"))
        assertTrue(intent.getBooleanExtra("enableJavaScript", false))
        assertFalse(intent.getBooleanExtra("enableDomStorage", true))
        assertEquals("token", intent.getBundleExtra("com.android.browser.headers")!!.getString("Authorization"))
    }

    @Test
    fun customTabThatNoAppTakesFallsBackToTheWebView() {
        // checkActivities(true) makes starting an unresolvable intent fail, so the tab intent
        // cannot start and the WebView is used.
        shadowOf(activity.application).checkActivities(true)
        assertTrue(open(emptyMap()))
        assertEquals(WebViewActivity::class.java.name, started().component?.className)
    }

    @Test
    fun noActivityThrows() {
        assertThrows(NoActivityException::class.java) { ProjectorPlugin(activity.application, 13).openUrl("https://x", false, WebViewOptions(false, false, emptyMap()), BrowserOptions(false)) }
    }

    @Test
    fun customTabsSupportFollowsTheDefaultBrowser() {
        // With no browser this is false. A browser that handles VIEW but offers no Custom Tabs
        // service is still false. Adding that service in the same package makes it true.
        assertFalse(launcher.isCustomTabsSupported())
        val pm = shadowOf(activity.packageManager)
        pm.addResolveInfoForIntent(Intent(Intent.ACTION_VIEW, Uri.parse("http://")),
            ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "org.browser"; name = "Main" } })
        assertFalse(launcher.isCustomTabsSupported())
        pm.addResolveInfoForIntent(Intent("android.support.customtabs.action.CustomTabsService").setPackage("org.browser"),
            ResolveInfo().apply { serviceInfo = ServiceInfo().apply { packageName = "org.browser"; name = "Tabs" } })
        assertTrue(launcher.isCustomTabsSupported())
    }
}
