/*
 * Drives the ProjectorPlugin that MainActivity builds by handing it MethodCalls with map arguments
 * and capturing what each call passes to its MethodResult. Each test first arranges device state
 * through Robolectric shadows and settings, such as build properties, package signatures, app ops,
 * Wi-Fi scan results and the Bluetooth adapter. It then checks the reply and side effects, such as
 * settings rows written or activities started. Started activities are read back one at a time from
 * the activity's shadow, so each check consumes the intent it looks at.
 */
package unnamed

import android.app.AppOpsManager
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.Intent
import android.content.pm.Signature
import android.content.pm.SigningInfo
import android.net.ConnectivityManager
import android.net.wifi.ScanResult
import android.os.Build
import android.os.Environment
import android.os.Looper
import android.provider.Settings
import java.io.File
import java.security.MessageDigest
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowSettings
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class ChannelTest {
    @get:Rule
    val folder = TemporaryFolder()

    /**
     * setup() runs onCreate, so handler exists before the first call of any test.
     */
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private val resolver get() = activity.contentResolver

    init {
        // A device has a primary external storage volume; all-files access is looked up on it.
        ShadowEnvironment.addExternalDir("primary")
    }

    /** Delivers one call to MainActivity's handler and returns its reply ("not implemented" for notImplemented()). */
    private fun call(method: String, vararg args: Pair<String, Any?>): Any? {
        // The sentinel "no reply" stays when the handler returns without answering, for example
        // when its reply comes later.
        var reply: Any? = "no reply"
        activity.handler.onMethodCall(MethodCall(method, mapOf(*args)), object : MethodResult {
            override fun success(value: Any?) { reply = value }
            // notImplemented is folded into a string so tests can compare it like any other reply.
            override fun notImplemented() { reply = "not implemented" }
        })
        // Only replies given before onMethodCall returns are seen; a delayed reply needs its own
        // MethodResult, as in the connectWifi timeout test.
        return reply
    }

    /**
     * Gives null when nothing has been started since the last check.
     */
    private fun startedAction(): String? = shadowOf(activity).nextStartedActivity?.action

    @Test
    fun deviceInfoGivesModelAndSdk() {
        val info = call("getDeviceInfo") as Map<*, *>
        assertEquals(Build.MODEL, info["model"])
        // The SDK level comes back as a string, here 35, the level these tests run at.
        assertEquals("35", info["sdk"])
    }

    @Test
    fun machineIdsHashTheirSources() {
        ShadowBuild.setSerial("X123")
        // With a real serial the id is the MD5 hex of a fixed prefix joined to it, e.g.
        // "MYUI_HW_SN_X123".
        assertEquals(ProjectorPlugin.md5Hex("MYUI_HW_SN_X123"), call("getMachineId"))
        // Without a serial, cpuinfo or a MAC of this machine gives the id, else the legacy id.
        ShadowBuild.setSerial("unknown")
        // Only the shape is checked, 32 lowercase hex digits, because cpuinfo and MAC depend on
        // the host machine.
        assertTrue((call("getMachineId") as String).matches(Regex("[0-9a-f]{32}")))
        Settings.Secure.putString(resolver, Settings.Secure.ANDROID_ID, "abc")
        // The legacy id hashes board, manufacturer, model and ANDROID_ID, joined with underscores.
        assertEquals(ProjectorPlugin.md5Hex("${Build.BOARD}_${Build.MANUFACTURER}_${Build.MODEL}_abc"), call("getLegacyMachineId"))
    }

    @Test
    fun securityCheckComparesSignatureIgnoringCase() {
        val cert = Signature(byteArrayOf(1, 2, 3))
        shadowOf(activity.packageManager).getInternalMutablePackageInfo(activity.packageName).signingInfo =
            SigningInfo().also { shadowOf(it).setSignatures(arrayOf(cert)) }
        // Lowercase hex SHA-256 of the certificate bytes, the form report["signature"] is expected
        // to take.
        val sha = MessageDigest.getInstance("SHA-256").digest(cert.toByteArray()).joinToString("") { "%02x".format(it) }
        // Passing the digest in uppercase checks that the comparison ignores case.
        val report = call("checkSecurity", "expectedSha256" to sha.uppercase()) as Map<*, *>
        assertEquals(false, report["tampered"])
        assertEquals(sha, report["signature"])
        // These checks depend on the host, so only their type is asserted.
        for (key in listOf("rooted", "emulator", "frida")) assertTrue(report[key] is Boolean)
        // A mismatched hash counts as tampered, and so does a missing expectedSha256 on the next
        // line.
        assertEquals(true, (call("checkSecurity", "expectedSha256" to "00") as Map<*, *>)["tampered"])
        assertEquals(true, (call("checkSecurity") as Map<*, *>)["tampered"])
    }

    @Test
    fun inputSourcesFallBackWithoutTvInputs() {
        // With no TV inputs reported, the list is empty, yet switching still answers true.
        assertEquals(emptyList<Any>(), call("getInputSources"))
        assertEquals(true, call("switchInputSource", "source" to "HDMI 2"))
        // The test expects the current source to stay "HDMI 1" even after the switch to "HDMI 2".
        assertEquals("HDMI 1", call("getCurrentInputSource"))
    }

    @Test
    fun ethernetInfoHasStateAndAddress() {
        val info = call("getCurrentEthernet") as Map<*, *>
        assertTrue(info["connected"] is Boolean)
        assertTrue(info["ip"] is String)
    }

    @Test
    fun filesAreListedWithAndWithoutAllFilesAccess() {
        // The folder holds a 5-byte file, a subfolder and a hidden file.
        val dir = folder.newFolder("d")
        File(dir, "b.txt").writeText("12345")
        File(dir, "A").mkdir()
        File(dir, ".hidden").writeText("x")
        val appOps = shadowOf(activity.getSystemService(AppOpsManager::class.java))
        // Sets the all-files-access app op for this app's uid, the op checkAllFilesAccess is
        // expected to follow.
        fun allFilesAccess(mode: Int) =
            appOps.setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, android.os.Process.myUid(), activity.packageName, mode)
        allFilesAccess(AppOpsManager.MODE_IGNORED)
        assertEquals(false, call("checkAllFilesAccess"))
        // Without access only paths under external storage are listed.
        assertEquals(emptyList<Any>(), call("listDirectory", "path" to dir.path))
        // browseFiles lists all three entries, the hidden one included, even without all-files
        // access.
        assertEquals(3, (call("browseFiles", "path" to dir.path) as List<*>).size)
        // A missing path gives an empty list rather than a failure.
        assertEquals(emptyList<Any>(), call("browseFiles", "path" to File(dir, "missing").path))
        // The root added in the init block must be among the storage roots.
        assertTrue((call("getStorageRoots") as List<*>).contains(Environment.getExternalStorageDirectory().absolutePath))

        allFilesAccess(AppOpsManager.MODE_ALLOWED)
        assertEquals(true, call("checkAllFilesAccess"))
        val listing = call("listDirectory", "path" to dir.path) as List<*>
        // With access, the hidden entry is left out and the order is "A" then "b.txt".
        assertEquals(listOf("A", "b.txt"), listing.map { (it as Map<*, *>)["name"] })
        assertEquals(listOf(true, false), listing.map { (it as Map<*, *>)["isDirectory"] })
        // The size is the byte count as a Long, 5 for "12345".
        assertEquals(5L, (listing[1] as Map<*, *>)["size"])

        assertEquals(true, call("openAllFilesAccessSettings"))
        assertEquals(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, startedAction())
    }

    @Test
    fun wifiScanSortsAndJudgesSecurity() {
        fun result(ssid: String, level: Int, capabilities: String) = ScanResult().also {
            it.SSID = ssid; it.BSSID = "aa:bb:cc:dd:ee:ff"; it.level = level; it.capabilities = capabilities
        }
        val wifi = activity.getSystemService(Context.WIFI_SERVICE) as android.net.wifi.WifiManager
        // Four results at levels -80, -10, -40 and -60; the one at -10 has an empty SSID.
        shadowOf(wifi).setScanResults(listOf(result("weak", -80, "[WPA2-PSK-CCMP]"), result("", -10, "[ESS]"), result("open", -40, "[OPEN]"), result("cafe", -60, "[ESS]")))
        val networks = call("scanWifi") as List<*>
        // Strongest first: -40, -60, -80. The empty-SSID result is dropped even though it is the
        // strongest.
        assertEquals(listOf("open", "cafe", "weak"), networks.map { (it as Map<*, *>)["ssid"] })
        // Only the WPA2 capability counts as secured; "[OPEN]" and "[ESS]" do not.
        assertEquals(listOf(false, false, true), networks.map { (it as Map<*, *>)["secured"] })
        val current = call("getCurrentWifi") as Map<*, *>
        assertEquals(setOf("ssid", "bssid", "ip", "signal", "connected"), current.keys)
    }

    @Test
    fun wifiConnectRefusesEmptySsidAndTimesOut() {
        assertEquals(false, (call("connectWifi", "ssid" to "") as Map<*, *>)["success"])
        val connectivity = shadowOf(activity.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager)
        // This first request is left pending so that the next call can be seen to release it.
        call("connectWifi", "ssid" to "office")
        var reply: Any? = null
        // The 2000 ms timeout is driven by the main looper, so the reply comes later and is
        // captured here.
        activity.handler.onMethodCall(MethodCall("connectWifi", mapOf("ssid" to "home", "password" to "secret", "timeoutMs" to 2000)), object : MethodResult {
            override fun success(value: Any?) { reply = value }
            override fun notImplemented() {}
        })
        // No reply yet: the request waits until the looper reaches the timeout.
        assertNull(reply)
        assertEquals(1, connectivity.networkCallbacks.size)  // The request for "office" is released.
        // Advancing the main looper by 2 seconds lets the timeout fire.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        // The failure message carries the timeout in whole seconds (2000 ms gives 2) and the SSID.
        assertEquals(mapOf("success" to false, "message" to "连接超时，2秒内未连接到 home"), reply)
        // After the timeout the request's network callback is released too.
        assertTrue(connectivity.networkCallbacks.isEmpty())
        assertEquals(true, (call("disconnectWifi") as Map<*, *>)["success"])
    }

    @Test
    fun volumeAndBrightnessScaleToPercent() {
        // setVolume answers success with no value.
        assertNull(call("setVolume", "value" to 50))
        assertEquals(46, call("getVolume"))  // 50% of 15 steps is 7, and 7 of 15 is 46%.
        assertEquals(true, call("setBrightness", "value" to 60))
        // 60% of the 0–255 range is 153, written to the system brightness setting.
        assertEquals(153, Settings.System.getInt(resolver, Settings.System.SCREEN_BRIGHTNESS))
        // The window's own brightness is set as a fraction, 0.6.
        assertEquals(0.6f, activity.window.attributes.screenBrightness, 0.001f)
        assertEquals(60, call("getBrightness"))
        assertEquals(true, call("setBrightness", "value" to 150))
        // 150 is capped, so brightness reads back as 100.
        assertEquals(100, call("getBrightness"))
    }

    @Test
    fun bluetoothStateSwitchAndBondedDevices() {
        val adapter = activity.getSystemService(BluetoothManager::class.java).adapter
        assertEquals(true, call("setBluetoothEnabled", "enable" to false))
        assertEquals(false, call("getBluetoothState"))
        assertEquals(emptyList<Any>(), call("getBluetoothDevices"))
        assertEquals(true, call("setBluetoothEnabled", "enable" to true))
        assertEquals(true, call("getBluetoothState"))
        // A bonded device must appear in the list with its address.
        shadowOf(adapter).setBondedDevices(setOf(adapter.getRemoteDevice("00:11:22:33:44:55")))
        val devices = call("getBluetoothDevices") as List<*>
        assertEquals("00:11:22:33:44:55", (devices.single() as Map<*, *>)["address"])
    }

    @Test
    fun bootStartIsStoredAndStartsMainActivityOnlyWhenSet() {
        val app = activity.application
        val boot = Intent(Intent.ACTION_BOOT_COMPLETED)
        assertEquals(false, call("getBootStart"))
        // Without the flag the receiver starts nothing.
        BootReceiver().onReceive(app, boot)
        assertNull(shadowOf(app).nextStartedActivity)
        // BootReceiver reads the flag through a fresh ProjectorPlugin(null, null, context), so the
        // stored flag must not depend on this handler instance.
        call("setBootStart", "enable" to true)
        assertEquals(true, call("getBootStart"))
        BootReceiver().onReceive(app, boot)
        // The receiver starts MainActivity from the application context, as a new task.
        assertEquals(MainActivity::class.java.name, shadowOf(app).nextStartedActivity.component?.className)
    }

    @Test
    fun powerRequestsGoOutAsIntents() {
        assertEquals(true, call("shutdown"))
        assertEquals("android.intent.action.ACTION_REQUEST_SHUTDOWN", startedAction())
        assertEquals(true, call("reboot"))
        assertEquals("android.intent.action.REBOOT", startedAction())
        // standby answers null and starts no activity.
        assertNull(call("standby"))
        assertNull(startedAction())
    }

    @Test
    fun pictureAndSoundModes() {
        // With no display_color_mode setting, no picture mode is reported.
        assertNull(call("getPictureMode"))
        Settings.System.putInt(resolver, "display_color_mode", 1)
        // A stored value of 1 reads back as "boosted".
        assertEquals("boosted", call("getPictureMode"))
        assertEquals(true, call("setPictureMode", "mode" to "vivid"))
        assertEquals("vivid", call("getPictureMode"))
        // "vivid" is written to the setting as 2.
        assertEquals(2, Settings.System.getInt(resolver, "display_color_mode"))

        assertEquals(true, call("setSoundMode", "mode" to "cinema"))
        assertEquals(false, call("setSoundMode", "mode" to "disco"))
        // The rejected "disco" leaves the earlier "cinema" in place.
        assertEquals("cinema", call("getSoundMode"))
    }

    @Test
    fun audioRouteNeedsBondedBluetoothAndLeavesEarcAlone() {
        assertEquals("speaker", call("getAudioRoute"))
        // Routing to Bluetooth fails here because no device is bonded.
        assertEquals(false, call("setAudioRoute", "route" to "bluetooth"))
        // eARC is refused and the stored route is left as it was.
        assertEquals(false, call("setAudioRoute", "route" to "hdmi_earc"))
        assertEquals(true, call("setAudioRoute", "route" to "speaker"))
        // The chosen route is stored under projector_audio_route.
        assertEquals("speaker", Settings.System.getString(resolver, "projector_audio_route"))
    }

    @Test
    fun displayOptionsGoThroughTheTable() {
        assertEquals(true, call("setDisplayOption", "key" to "auto_brightness", "enable" to true))
        // The key maps through MainActivity.displayOptions to SCREEN_BRIGHTNESS_MODE, and enable
        // true is written as 1.
        assertEquals(1, Settings.System.getInt(resolver, Settings.System.SCREEN_BRIGHTNESS_MODE))
        assertEquals(true, call("getDisplayOption", "key" to "auto_brightness"))
        // A key missing from the table gives false on set and null on get.
        assertEquals(false, call("setDisplayOption", "key" to "nope", "enable" to true))
        assertNull(call("getDisplayOption", "key" to "nope"))
    }

    @Test
    fun overlayPermissionOpensSettingsWhenMissing() {
        ShadowSettings.setCanDrawOverlays(true)
        // With the permission already granted, the reply is true and no settings screen opens.
        assertEquals(true, call("requestOverlayPermission"))
        assertNull(startedAction())
        ShadowSettings.setCanDrawOverlays(false)
        assertEquals(false, call("requestOverlayPermission"))
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, startedAction())
        // Android 6 to 9 need the grant as well.
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 28)
        // finally puts SDK_INT back to 35 even if an assertion fails, so the tests that follow see
        // the same level.
        try {
            assertEquals(false, call("requestOverlayPermission"))
            assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, startedAction())
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 35)
        }
    }

    @Test
    fun unknownMethodIsNotImplemented() {
        // A method name the handler does not know ends in notImplemented.
        assertEquals("not implemented", call("noSuchMethod"))
    }
}
