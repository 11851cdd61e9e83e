/*
 * Bridges a Flutter method channel to Android system services on a projector: onMethodCall
 * dispatches each call name to device, input-source, network, audio, display, power, file and
 * security helpers and answers through the MethodResult. The same class also serves other roles,
 * chosen by which constructor filled the three untyped slots context, state and store: preferences
 * store, binary event-channel handler, Flow wrapper, TypedArray resource reader, key-event
 * dispatcher, window-layout relay, URL opener and startup initializer runner. Each role casts the
 * slots to the types it expects, so an instance works only for the role its constructor set up.
 * getInstance and getSharedInstance lazily build the two process-wide instances.
 */
package unnamed

import android.app.Activity
import android.app.ActivityOptions
import android.bluetooth.BluetoothAdapter
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.content.res.Resources
import android.content.res.TypedArray
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.media.AudioManager
import android.media.tv.TvInputManager
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.Uri
import android.net.wifi.WifiConfiguration
import android.net.wifi.WifiInfo
import android.net.wifi.WifiManager
import android.net.wifi.WifiNetworkSpecifier
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.os.LocaleList
import android.os.Looper
import android.os.PowerManager
import android.os.SystemClock
import android.os.Trace
import android.provider.MediaStore
import android.provider.Settings
import android.text.InputType
import android.text.Selection
import android.text.TextUtils
import android.util.Log
import android.util.TypedValue
import android.view.KeyEvent
import android.view.inputmethod.EditorInfo

import com.projector.projector_ui.R

import io.flutter.embedding.engine.FlutterJNI
import io.flutter.plugins.urllauncher.WebViewActivity

import java.io.File
import java.io.IOException
import java.io.Serializable
import java.net.Inet4Address
import java.net.InetAddress
import java.net.NetworkInterface
import java.nio.ByteBuffer
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.util.Collections
import java.util.Locale
import java.util.TreeSet
import java.util.WeakHashMap
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicReference
import java.util.concurrent.locks.ReentrantLock

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

import org.xmlpull.v1.XmlPullParserException

/**
 * Projector Android 原生通道插件
 *
 * 处理 Flutter 与 Android 原生之间的通信：
 * - 设备信息获取
 * - 输入源切换/获取
 * - WiFi/以太网信息
 * - 亮度/音量控制
 * - 显示选项控制
 * - 系统控制（重启/关机）
 * - 安全检测（签名校验/root检测/模拟器检测/Frida 检测）
 * - 文件浏览
 */
class ProjectorPlugin : MethodCallHandler, PreferencesApi, BinaryMessageHandler, Flow<Any?>, Plugin {

    // 三个通用槽位，按所承担的用途分别保存上下文、状态对象与存储对象
    @JvmField
    var context: Any? = null

    /**
     * Second slot, whose type depends on the role: the initializer class set, the pending Wi-Fi
     * NetworkCallback, a reusable TypedValue in getFont, the set of redispatched key events, a
     * ListEncoder for preferences, the current Activity for openUrl, the sink reference for the
     * event channel, or a FlutterJNI.
     */
    @JvmField
    var state: Any? = null

    /**
     * Third slot: a ContextTask, a TypedArray, the display-option key map read by onMethodCall, a
     * FlutterLoader, a StreamHandler, a Flow, a KeyResponder array, a WindowLayoutBackend, or the
     * map of initialized components, depending on the role.
     */
    @JvmField
    var store: Any? = null

    /**
     * Mode 13 keeps the given context as is and puts ContextTask(5, context) in store. Every other mode
     * keeps only the application context and prepares the empty class set and instance map that
     * discoverAndInitialize and doInitialize cast state and store to.
     */
    constructor(context: Context, mode: Int) {
        when (mode) {
            13 -> {
                val task = ContextTask(5, context)
                this.context = context
                store = task
            }
            else -> {
                // Only the application context is held, so an Activity passed in is not kept alive
                // by this instance.
                this.context = context.applicationContext
                // discoverAndInitialize adds each discovered initializer class to this set, and
                // the set persists across calls.
                state = HashSet<Class<*>>()
                // doInitialize stores each component's create result here, keyed by class, so each
                // component is created at most once.
                store = HashMap<Class<*>, Any?>()
            }
        }
    }

    /**
     * Resource-reader role: getDrawable, getFont and recycle read the TypedArray from store, and
     * state starts null until getFont puts a TypedValue there on first use.
     */
    constructor(context: Context, typedArray: TypedArray) {
        this.context = context
        store = typedArray
    }

    /**
     * Fills all three slots directly; the parameters come in the order store, state, context, the
     * reverse of the field declarations.
     */
    constructor(store: Any?, state: Any?, context: Any?) {
        this.store = store
        this.state = state
        this.context = context
    }

    /**
     * Leaves all slots null; getSharedInstance fills them after construction.
     */
    constructor()

    companion object {
        // Volatile, so the double-checked locking in getInstance never lets another thread see a
        // half-built instance.
        @Volatile
        @JvmField
        var instance: ProjectorPlugin? = null

        // Set lazily by getSharedInstance, which does not take lock.
        @JvmField
        var sharedInstance: ProjectorPlugin? = null

        // Monitor guarding the creation block in getInstance.
        @JvmField
        val lock = Any()

        // Copies every entry into a Bundle as strings. Each key must be a String and each value a
        // String or null, or the cast throws ClassCastException. Example: {"Accept": "text/html"}
        // becomes a Bundle whose getString("Accept") is "text/html".
        @JvmStatic
        fun toBundle(map: Map<*, *>): Bundle {
            val bundle = Bundle()
            for (key in map.keys) {
                val name = key as String
                bundle.putString(name, map[name] as String?)
            }
            return bundle
        }

        // Double-checked locking: the outer check skips the lock once an instance exists, and the
        // inner check stops two threads that both passed the outer check from each constructing
        // one. The instance is built in mode 0, so later calls ignore their context argument.
        @JvmStatic
        fun getInstance(context: Context): ProjectorPlugin {
            if (instance == null) {
                synchronized(lock) {
                    if (instance == null) {
                        instance = ProjectorPlugin(context, 0)
                    }
                }
            }
            return instance!!
        }

        // ===== 文件系统 =====
        @JvmStatic
        fun getStorageRoots(): List<String> {
            // The primary external storage path comes first, followed by each directory directly
            // under /storage except emulated and self; on typical devices the primary path already
            // lies under /storage/emulated.
            val roots = mutableListOf<String>()
            // 内置存储
            try {
                val external = Environment.getExternalStorageDirectory()
                roots += external.absolutePath
            } catch (_: Exception) {}
            // 尝试列出 /storage 下的挂载点
            val storageDir = File("/storage")
            if (storageDir.exists() && storageDir.isDirectory) {
                // listFiles returns null for an unreadable directory, and then no mount points are
                // added.
                storageDir.listFiles()?.forEach { child ->
                    val name = child.name
                    if (child.isDirectory && !name.equals("emulated") && !name.equals("self")) {
                        roots += child.absolutePath
                    }
                }
            }
            // distinct keeps the first occurrence, so the primary path stays first even if it also
            // appeared under /storage.
            return roots.distinct()
        }

        @JvmStatic
        fun getSharedInstance(): ProjectorPlugin {
            if (sharedInstance == null) {
                // The preference methods cast state to ListEncoder when encoding and decoding
                // stored values. The executor goes in the context slot and the loader in store.
                val listEncoder = ListEncoder(3)
                val threadFactory = WorkerThreadFactory()
                threadFactory.threadCount = 0
                // The cached pool creates threads on demand through threadFactory and reuses idle
                // ones.
                val service = Executors.newCachedThreadPool(threadFactory)
                val jni = FlutterJNI()
                val loader = FlutterLoader()
                // The loader starts out neither initialized nor started and receives the JNI
                // handle and the pool before the instance is published.
                loader.initialized = false
                loader.started = false
                loader.flutterJNI = jni
                loader.executorService = service
                val shared = ProjectorPlugin()
                shared.store = loader
                shared.state = listEncoder
                shared.context = service
                sharedInstance = shared
            }
            return sharedInstance!!
        }

        @JvmStatic
        fun scanDirectory(path: String): List<Map<String, Any?>> {
            // Returns an empty list for a missing path, a non-directory, an unreadable directory
            // (null from listFiles) or any exception, the last through getOrDefault. Entries
            // starting with a dot are dropped. Directories sort first because false sorts before
            // true for !isDirectory, then names are compared in lower case: b.txt, Music/, apps/
            // become apps/, Music/, b.txt. Directories report size 0.
            val dir = File(path)
            if (!dir.exists() || !dir.isDirectory) return emptyList()
            return runCatching {
                val files = dir.listFiles() ?: return@runCatching emptyList<Map<String, Any?>>()
                files
                    .filter { !it.name.startsWith(".") }
                    .sortedWith(compareBy({ !it.isDirectory }, { it.name.lowercase() }))
                    .map { file ->
                        mapOf(
                            "name" to file.name,
                            "path" to file.absolutePath,
                            "isDirectory" to file.isDirectory,
                            "size" to (if (file.isFile) file.length() else 0L),
                            "modified" to file.lastModified(),
                        )
                    }
            }.getOrDefault(emptyList())
        }

        /// MD5 哈希（32 位 hex 小写）
        @JvmStatic
        @Throws(IOException::class, NoSuchAlgorithmException::class)
        fun md5Hex(input: String): String {
            // Hashes the UTF-8 bytes and prints each byte as two lowercase hex digits, 32
            // characters in all; %02x prints a negative Byte as its unsigned value, so -1 becomes
            // ff.
            val bytes = MessageDigest.getInstance("MD5")
                .digest(input.toByteArray(Charsets.UTF_8))
            return bytes.joinToString("") { "%02x".format(it) }
        }

        // ===== Shell 命令工具方法 =====

        /// 执行命令并返回是否成功
        @JvmStatic
        fun runCommand(vararg cmd: String): Boolean {
            // Runs cmd directly, without a shell, so each vararg is one argument. If
            // ProcessWaiter.awaitExit returns false the process is destroyed and the result is
            // false. Only exit code 0 counts as success, and any exception, such as a missing
            // binary, gives false.
            try {
                val process = Runtime.getRuntime().exec(cmd)
                if (!ProcessWaiter.awaitExit(process)) {
                    process.destroy()
                    return false
                }
                if (process.exitValue() == 0) return true
            } catch (_: Exception) {}
            return false
        }

        /// 检测命令是否存在
        @JvmStatic
        fun commandExists(cmd: String): Boolean {
            return try {
                // command -v prints the resolved path or nothing, so any non-blank output means
                // the command exists. The output is read to the end before waitFor, which keeps
                // the child from blocking on a full pipe.
                val process = Runtime.getRuntime().exec(arrayOf("sh", "-c", "command -v $cmd"))
                val output = process.inputStream.bufferedReader(Charsets.UTF_8).readText()
                process.waitFor()
                output.isNotBlank()
            } catch (_: Exception) { false }
        }
    }

    /**
     * Reads the flag that setBootStart writes, from the same private file and key. Any failure,
     * including context not being a Context, yields false.
     */
    fun getBootStart(): Boolean {
        return try {
            (context as Context).getSharedPreferences("projector_boot_start", Context.MODE_PRIVATE)
                .getBoolean("boot_start", false)
        } catch (_: Exception) { false }
    }

    /**
     * Dispatches on call.method. On Android 10+, connectWifi returns before answering; its reply comes
     * later from the network callback, the timeout or the failed request.
     */
    @Suppress("UNCHECKED_CAST")
    @Throws(IOException::class, NoSuchAlgorithmException::class)
    override fun onMethodCall(call: MethodCall, result: MethodResult) {
        // store is read as the map from display-option keys to Settings.System names; the
        // get/setDisplayOption branches dereference it with !!, so a null map makes them throw.
        val displayKeys = store as Map<String, String>?
        val context = this.context as Context
        when (call.method) {
            "checkSecurity" -> result.success(checkSecurity(call.argument("expectedSha256") as String?))
            "getDeviceInfo" -> result.success(getDeviceInfo())
            "getMachineId" -> result.success(getMachineId())
            "getLegacyMachineId" -> result.success(getLegacyMachineId())

            "getInputSources" -> result.success(getInputSources())
            "switchInputSource" -> { switchInputSource(call.argument("source") as String? ?: ""); result.success(true) }

            "getCurrentEthernet" -> result.success(getEthernetInfo())
            "listDirectory" -> result.success(listDirectory(call.argument("path") as String? ?: ""))
            "checkAllFilesAccess" -> result.success(if (Build.VERSION.SDK_INT >= 30) Environment.isExternalStorageManager() else true)
            "openAllFilesAccessSettings" -> {
                // On Android 11+ the app-specific all-files screen is tried first, and if it
                // cannot be started the general list screen opens instead. Both need
                // FLAG_ACTIVITY_NEW_TASK because context need not be an Activity. Below 11 nothing
                // opens, and the reply is true whether or not a screen appeared.
                if (Build.VERSION.SDK_INT >= 30) {
                    val opened = runCatching { context.startActivity(Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, Uri.parse("package:${context.packageName}")).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
                    if (opened.exceptionOrNull() != null) {
                        try { context.startActivity(Intent(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) } catch (_: Throwable) {}
                    }
                }
                result.success(true)
            }

            "getStorageRoots" -> result.success(getStorageRoots())
            "browseFiles" -> {
                // Unlike listDirectory this returns bare absolute paths, unsorted and with hidden
                // entries included; a missing path, a non-directory or an unreadable directory
                // gives an empty list.
                val path = call.argument("path") as String? ?: ""
                val dir = File(path)
                val files = if (dir.exists() && dir.isDirectory) dir.listFiles()?.map { it.absolutePath } else null
                result.success(files ?: emptyList<String>())
            }

            "getCurrentWifi" -> result.success(getCurrentWifi())
            "scanWifi" -> result.success(scanWifi())
            "connectWifi" -> {
                // ssid defaults to empty and is rejected below; a null or empty password means an
                // open network; timeoutMs defaults to 30000 and is shown in whole seconds, so 4500
                // reads as 4.
                val ssid = call.argument("ssid") as String? ?: ""
                val password = call.argument("password") as String?
                val timeoutMs = call.argument("timeoutMs") as Int?
                val timeout = (timeoutMs ?: 30000).toLong()
                if (ssid.isEmpty()) {
                    result.success(mapOf("success" to false, "message" to "WiFi 名称不能为空"))
                    return
                }
                // From Android 10 the app connects through a NetworkRequest carrying a
                // WifiNetworkSpecifier; the system asks the user and reports the outcome through
                // the callback.
                if (Build.VERSION.SDK_INT >= 29) {
                    // Android 10+: 使用 WifiNetworkSpecifier 注册网络请求
                    val cm = context.applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
                    val mainHandler = Handler(Looper.getMainLooper())
                    // Without a passphrase the specifier matches an open network; with one it
                    // matches only WPA2-Personal.
                    val specifierBuilder = WifiNetworkSpecifier.Builder().setSsid(ssid)
                    if (!password.isNullOrEmpty()) {
                        specifierBuilder.setWpa2Passphrase(password)
                    }
                    val request = NetworkRequest.Builder()
                        .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                        .setNetworkSpecifier(specifierBuilder.build())
                        .build()

                    // Both outcomes cancel the pending timeout and clear state before replying, so
                    // the timeout runnable cannot answer a second time.
                    val callback = object : ConnectivityManager.NetworkCallback() {
                        override fun onAvailable(network: Network) {
                            mainHandler.removeCallbacksAndMessages(null)
                            this@ProjectorPlugin.state = null
                            result.success(mapOf("success" to true, "message" to "已连接 $ssid"))
                        }
                        override fun onUnavailable() {
                            mainHandler.removeCallbacksAndMessages(null)
                            this@ProjectorPlugin.state = null
                            result.success(mapOf("success" to false, "message" to "连接失败，请检查密码或 SSID 是否正确"))
                        }
                    }
                    // A request still pending is released here, as disconnectWifi does, since its
                    // timeout no longer sees it once state holds the new callback.
                    (state as ConnectivityManager.NetworkCallback?)?.let {
                        try { cm.unregisterNetworkCallback(it) } catch (_: Exception) {}
                    }
                    // From here on state identifies the one pending request; the timeout compares
                    // against it and disconnectWifi releases it.
                    state = callback

                    // 超时取消请求
                    mainHandler.postDelayed({
                        // The identity check turns a stale timeout into a no-op once a newer
                        // request or disconnectWifi has replaced or cleared state.
                        if (state === callback) {
                            state = null
                            try { cm.unregisterNetworkCallback(callback) } catch (_: Exception) {}
                            result.success(mapOf("success" to false, "message" to "连接超时，${timeout / 1000}秒内未连接到 $ssid"))
                        }
                    }, timeout)

                    try {
                        // Callbacks arrive on mainHandler's main looper, the same thread that runs
                        // the timeout, so their updates to state do not interleave.
                        cm.requestNetwork(request, callback, mainHandler)
                    } catch (e: Exception) {
                        // If the request cannot be made, the timeout is cancelled and state
                        // cleared before the failure reply, leaving nothing pending.
                        mainHandler.removeCallbacksAndMessages(null)
                        state = null
                        result.success(mapOf("success" to false, "message" to "发起连接失败：${e.message}"))
                    }
                    // Returning without a reply is expected here; the callback, the timeout or the
                    // catch above answers later.
                    return
                }
                // Android 9 及以下：使用 WifiConfiguration
                val response = try {
                    // Android 9 and below add a WifiConfiguration. SSID and preSharedKey must be
                    // wrapped in double quotes to be read as text, so MyNet is stored as "MyNet".
                    val wm = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
                    val conf = WifiConfiguration().apply {
                        SSID = "\"$ssid\""
                        status = WifiConfiguration.Status.ENABLED
                        if (!password.isNullOrEmpty()) {
                            preSharedKey = "\"$password\""
                            allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK)
                        } else {
                            allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE)
                        }
                    }
                    @Suppress("DEPRECATION")
                    val netId = wm.addNetwork(conf)
                    // addNetwork returns -1 when the configuration is rejected.
                    if (netId == -1) {
                        mapOf("success" to false, "message" to "添加网络失败，请重试")
                    } else {
                        // The device disconnects first, enableNetwork with true disables the other
                        // networks, and reconnect starts the connection. The reply reflects only
                        // whether enableNetwork succeeded, not whether association finished.
                        @Suppress("DEPRECATION")
                        wm.disconnect()
                        val enabled = wm.enableNetwork(netId, true)
                        @Suppress("DEPRECATION")
                        wm.reconnect()
                        if (enabled) mapOf("success" to true, "message" to "已连接 $ssid") else mapOf("success" to false, "message" to "启用网络失败")
                    }
                } catch (e: Exception) {
                    mapOf("success" to false, "message" to "连接失败：${e.message}")
                }
                result.success(response)
            }
            "disconnectWifi" -> {
                // Any pending connectWifi request is released first, so its callback no longer
                // fires and its timeout finds state cleared and does nothing.
                val response = try {
                    // 1. 取消 ConnectivityManager 监听
                    val cm = context.applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
                    (state as ConnectivityManager.NetworkCallback?)?.let {
                        try { cm.unregisterNetworkCallback(it) } catch (_: Exception) {}
                        state = null
                    }

                    // 2. 断开 WiFi
                    val wm = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
                    wm.disconnect()
                    mapOf("success" to true, "message" to "已断开 WiFi")
                } catch (e: Exception) {
                    mapOf("success" to false, "message" to "断开失败：${e.message}")
                }
                result.success(response)
            }

            "getVolume" -> {
                // Music volume as a percent of the stream maximum, by integer division: 7 of a
                // maximum of 15 gives 46. A zero maximum yields 0 instead of dividing by zero.
                val am = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
                val max = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
                val cur = am.getStreamVolume(AudioManager.STREAM_MUSIC)
                result.success(if (max > 0) (cur * 100 / max) else 0)
            }
            "setVolume" -> {
                // value is a percent, defaulting to 50, and is not clamped; the index is max *
                // value / 100 rounded down, so 50 with a maximum of 15 sets 7. Flag 0 shows no
                // volume UI.
                val value = call.argument("value") as Int? ?: 50
                val am = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
                val max = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
                am.setStreamVolume(AudioManager.STREAM_MUSIC, max * value / 100, 0)
                result.success(null)
            }
            "getBrightness" -> {
                // Converts the 0..255 system brightness to a percent by integer division, so 128
                // gives 50, and caps the result at 100. A missing setting or any other failure
                // replies null.
                val brightness = try {
                    val cur = Settings.System.getInt(context.contentResolver, Settings.System.SCREEN_BRIGHTNESS)
                    (cur * 100 / 255).coerceAtMost(100)
                } catch (_: Exception) { null }
                result.success(brightness)
            }
            "setBrightness" -> {
                // value defaults to 60 and is capped at 100. Automatic brightness is switched to
                // manual first, since the stored brightness has no visible effect while automatic
                // mode is on. The stored value scales the percent to 0..255, so 60 gives 153. The
                // reply reflects only the SCREEN_BRIGHTNESS write, which needs the write-settings
                // permission.
                val value = (call.argument("value") as Int? ?: 60).coerceAtMost(100)
                var ok = false
                try {
                    Settings.System.putInt(context.contentResolver, Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL)
                    ok = Settings.System.putInt(context.contentResolver, Settings.System.SCREEN_BRIGHTNESS, value * 255 / 100)
                } catch (_: Exception) {}
                // 直接调整当前窗口亮度，即时生效
                try {
                    // The window override applies only when context is an Activity.
                    // screenBrightness takes 0..1, so 60 becomes 0.6.
                    val activity = context as? Activity
                    activity?.let {
                        val lp = it.window.attributes
                        lp.screenBrightness = value.coerceAtMost(100) / 100f
                        it.window.attributes = lp
                    }
                } catch (_: Exception) {}
                result.success(ok)
            }
            "getBluetoothState" -> {
                // Replies null when there is no adapter or the query throws, such as for a missing
                // permission; otherwise the adapter's enabled flag.
                val adapter = try { BluetoothAdapter.getDefaultAdapter() } catch (_: Exception) { null }
                val enabled = try { adapter?.isEnabled } catch (_: Exception) { null }
                result.success(enabled)
            }
            "setBluetoothEnabled" -> {
                // The reply is whatever enable or disable returned, or false with no adapter or on
                // an exception. True means the change has started, not that it has finished.
                val enable = call.argument("enable") as Boolean? ?: false
                val adapter = try { BluetoothAdapter.getDefaultAdapter() } catch (_: Exception) { null }
                val ok = try {
                    if (enable) { adapter?.enable() ?: false } else { adapter?.disable() ?: false }
                } catch (_: Exception) { false }
                result.success(ok)
            }
            "setBootStart" -> {
                // Stored in its own private preferences file and read back by getBootStart. Write
                // failures are ignored, and the reply is always null.
                val enable = call.argument("enable") as Boolean? ?: false
                try {
                    val prefs = context.getSharedPreferences("projector_boot_start", Context.MODE_PRIVATE)
                    prefs.edit().putBoolean("boot_start", enable).apply()
                } catch (_: Exception) {}
                result.success(null)
            }
            "getBootStart" -> result.success(getBootStart())
            "shutdown" -> {
                // Three methods are tried in order, stopping at the first that does not throw: the
                // shutdown-request intent, PowerManager.shutdown by reflection (boolean signature
                // first, then the one taking an int reason), and finally reboot -p through su or
                // directly. ok becomes true once a step returns without an exception, not once the
                // device powers off.
                var ok = false
                try {
                    // 1. 优先发送关机请求 Intent
                    val intent = Intent("android.intent.action.ACTION_REQUEST_SHUTDOWN").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    context.startActivity(intent); ok = true
                } catch (_: Exception) {
                    try {
                        // 2. PowerManager 反射关机
                        val pm = context.getSystemService(Context.POWER_SERVICE) as PowerManager
                        try {
                            val method = PowerManager::class.java.getMethod("shutdown", Boolean::class.java, String::class.java, Boolean::class.java)
                            method.isAccessible = true
                            method.invoke(pm, false, "user-request", false)
                            ok = true
                        } catch (_: Exception) {
                            // This signature takes the reason as the int constant read from
                            // PowerManager; a missing field or method falls through to the shell
                            // attempt.
                            val SHUTDOWN_USER_REQUESTED = PowerManager::class.java.getField("SHUTDOWN_USER_REQUESTED").getInt(null)
                            val method2 = PowerManager::class.java.getMethod("shutdown", Int::class.java, String::class.java, Boolean::class.java)
                            method2.isAccessible = true
                            method2.invoke(pm, SHUTDOWN_USER_REQUESTED, "user-request", false)
                            ok = true
                        }
                    } catch (_: Exception) {
                        // 3. 尝试 su 执行关机（rooted 设备）
                        if (runCommand("su", "-c", "reboot -p") || runCommand("reboot", "-p")) ok = true
                    }
                }
                result.success(ok)
            }
            "reboot" -> result.success(reboot())
            "standby" -> {
                standby()
                result.success(null)
            }
            "getPictureMode" -> result.success(getPictureMode())
            "setPictureMode" -> {
                // Known modes map to display color modes 0, 1 and 2, the same mapping
                // getPictureMode reads back. The mode name itself is always stored, even when
                // unknown or empty, and getPictureMode prefers it. The reply reports only that
                // first write; the color-mode write and the reflective DisplayManager call are
                // best effort.
                val mode = call.argument("mode") as String? ?: ""
                val colorMode: Int? = when (mode) { "standard" -> 0; "boosted" -> 1; "vivid" -> 2; else -> null }
                val ok2 = try { Settings.System.putString(context.contentResolver, "projector_picture_mode", mode) } catch (_: Exception) { false }
                if (colorMode != null) {
                    try {
                        Settings.System.putInt(context.contentResolver, "display_color_mode", colorMode)
                        val dm = context.getSystemService(Context.DISPLAY_SERVICE)
                        // Int::class.javaPrimitiveType matches a method that takes a primitive
                        // int.
                        val setColorModeInt = dm.javaClass.getMethod("setColorMode", Int::class.javaPrimitiveType)
                        setColorModeInt.isAccessible = true
                        setColorModeInt.invoke(dm, colorMode)
                    } catch (_: Exception) {}
                }
                result.success(ok2)
            }
            "getSoundMode" -> result.success(getSoundMode())
            "setSoundMode" -> {
                // Only the five listed modes are accepted; anything else replies false without
                // writing. The audio parameter is sent only after the setting was written, and the
                // reply reflects that write, not whether the audio system understood the
                // parameter.
                val mode = call.argument("mode") as String? ?: ""
                // 先写 Settings 缓存，再调用 AudioManager 的 parameter
                var ok3 = false
                when (mode) {
                    "cinema", "news", "music", "night", "standard" -> {
                        try {
                            ok3 = Settings.System.putString(context.contentResolver, "projector_sound_mode", mode)
                            if (ok3) {
                                val am = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
                                // 尝试调用厂商私有 parameter
                                am.setParameters("projector_sound_mode=$mode")
                            }
                        } catch (_: Exception) {}
                    }
                }
                result.success(ok3)
            }
            "getAudioRoute" -> {
                // A route saved by setAudioRoute wins. When none is stored, an active Bluetooth
                // SCO link reads as bluetooth, and anything else, errors included, reads as
                // speaker.
                var route = runCatching { Settings.System.getString(context.contentResolver, "projector_audio_route") }.getOrNull()
                if (route.isNullOrEmpty()) {
                    route = try {
                        val am = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
                        if (am.isBluetoothScoOn) "bluetooth" else null
                    } catch (_: Exception) { null } ?: "speaker"
                }
                result.success(route)
            }
            "setAudioRoute" -> {
                // hdmi_earc and unknown routes reply false and change nothing. bluetooth needs an
                // enabled adapter with at least one bonded device before SCO starts and the route
                // is saved; speaker always switches and saves. Any exception, including a
                // Bluetooth permission failure, replies false.
                val route = call.argument("route") as String? ?: ""
                var ok4 = false
                try {
                    val am = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
                    when (route) {
                        "hdmi_earc" -> {
                            // HDMI eARC 暂不处理
                        }
                        "bluetooth" -> {
                            // 检查是否有已配对的蓝牙设备
                            val adapter = BluetoothAdapter.getDefaultAdapter()
                            val hasBondedDevices = adapter?.bondedDevices?.isNotEmpty() ?: false
                            if (adapter != null && adapter.isEnabled && hasBondedDevices) {
                                am.startBluetoothSco()
                                am.isBluetoothScoOn = true
                                am.isSpeakerphoneOn = false
                                Settings.System.putString(context.contentResolver, "projector_audio_route", route)
                                ok4 = true
                            }
                        }
                        "speaker" -> {
                            am.isSpeakerphoneOn = true
                            am.isBluetoothScoOn = false
                            Settings.System.putString(context.contentResolver, "projector_audio_route", route)
                            ok4 = true
                        }
                    }
                } catch (_: Exception) {}
                result.success(ok4)
            }
            "getCurrentInputSource" -> {
                result.success(getCurrentInputSource())
            }
            "getDisplayOption" -> {
                // An unknown key gives null. The setting's integer maps 1 to true and 0 to false;
                // a missing setting (default -1) or any other value replies null.
                val key = call.argument("key") as String? ?: ""
                val field = displayKeys!![key]
                val value = field?.let {
                    runCatching {
                        when (Settings.System.getInt(context.contentResolver, it, -1)) {
                            1 -> true
                            0 -> false
                            else -> null
                        }
                    }.getOrNull()
                }
                result.success(value)
            }
            "setDisplayOption" -> {
                // An unknown key replies false without writing; otherwise 1 or 0 is stored and the
                // reply is the result of putInt.
                val key = call.argument("key") as String? ?: ""
                val enable = call.argument("enable") as Boolean? ?: false
                val field = displayKeys!![key]
                val ok = field?.let {
                    try { Settings.System.putInt(context.contentResolver, it, if (enable) 1 else 0) } catch (_: Exception) { false }
                } ?: false
                result.success(ok)
            }
            "requestOverlayPermission" -> {
                // 触发 MANAGE_OVERLAY_PERMISSION 申请
                var granted = true
                // Below 23 overlays need no grant, so the reply is true without any check. When
                // permission is not granted, the settings screen opens and the reply is the state
                // before the user acts, which is false.
                if (Build.VERSION.SDK_INT >= 23) {
                    granted = Settings.canDrawOverlays(context)
                    if (!granted) {
                        try {
                            val intent = Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:${context.packageName}"))
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                            context.startActivity(intent)
                        } catch (_: Exception) {}
                    }
                }
                result.success(granted)
            }
            "getBluetoothDevices" -> {
                // Lists bonded devices only, not nearby ones, and a disabled or missing adapter
                // gives an empty list. A name lookup that throws or returns null becomes an empty
                // string, and type is the numeric device type.
                val adapter: BluetoothAdapter? = try { BluetoothAdapter.getDefaultAdapter() } catch (_: Exception) { null }
                val devices = try {
                    if (adapter != null && adapter.isEnabled) {
                        adapter.bondedDevices.map { d ->
                            mapOf("name" to (try { d.name } catch (_: Exception) { "" } ?: ""), "address" to (d.address ?: ""), "type" to d.type)
                        }
                    } else emptyList()
                } catch (_: Exception) { emptyList() }
                result.success(devices)
            }
            else -> { result.notImplemented() }
        }
    }

    // ===== 设备信息 =====
    private fun getDeviceInfo(): Map<String, String> = mapOf(
        "model" to Build.MODEL, "manufacturer" to Build.MANUFACTURER,
        "android" to Build.VERSION.RELEASE, "sdk" to Build.VERSION.SDK_INT.toString(),
    )

    /**
     * Uses the first source that yields a value: the build serial (SN_), the Serial line of
     * /proc/cpuinfo (CS_), then the first usable MAC (MAC_). That id is hashed with a fixed
     * prefix, so the result is always a 32-character MD5 hex string. When no source yields a
     * value, getLegacyMachineId is used instead.
     */
    @Throws(IOException::class, NoSuchAlgorithmException::class)
    fun getMachineId(): String {
        // 优先使用 SERIAL 号
        var id = ""
        try {
            @Suppress("DEPRECATION")
            val serial = if (Build.VERSION.SDK_INT >= 26) Build.getSerial() else Build.SERIAL
            if (!serial.isNullOrEmpty() && serial != "unknown") id = "SN_$serial"
        } catch (_: Exception) {}
        // 其次尝试 /proc/cpuinfo Serial
        if (id.isEmpty()) {
            try {
                // Takes the text after the colon on the first line starting with Serial, trimmed
                // and upper-cased, so "Serial\t: 1a2b3c" gives 1A2B3C.
                val cpuSerial = File("/proc/cpuinfo").readLines()
                    .firstOrNull { it.startsWith("Serial", ignoreCase = true) }
                    ?.substringAfter(":")?.trim()?.uppercase()
                if (!cpuSerial.isNullOrEmpty()) id = "CS_$cpuSerial"
            } catch (_: Exception) {}
        }
        // 最后尝试读取网络接口 MAC 地址
        if (id.isEmpty()) {
            try {
                // Keeps non-loopback interfaces not named docker* or veth* that have 6-byte
                // addresses, formatted as 12 uppercase hex digits. Addresses starting 020000 are
                // dropped, because Android reports 02:00:00:00:00:00 when the real MAC is hidden.
                // The first remaining interface in enumeration order wins.
                val macs = NetworkInterface.getNetworkInterfaces().toList()
                    .filter { !it.isLoopback && !it.name.startsWith("docker") && !it.name.startsWith("veth") }
                    .mapNotNull { it.hardwareAddress?.takeIf { mac -> mac.size == 6 } }
                    .map { mac -> mac.joinToString("") { b -> "%02X".format(b) } }
                    .filter { mac -> mac != "020000000000" && !mac.startsWith("020000") }
                if (macs.isNotEmpty()) id = "MAC_${macs.first()}"
            } catch (_: Exception) {}
        }
        return if (id.isNotEmpty()) md5Hex("MYUI_HW_$id") else getLegacyMachineId()
    }

    @Throws(IOException::class, NoSuchAlgorithmException::class)
    fun getLegacyMachineId(): String {
        // ANDROID_ID falls back to Build.BOARD when null. Board, manufacturer, model and that
        // value are joined with underscores and MD5-hashed, so the result changes whenever
        // ANDROID_ID does, for example after a factory reset.
        val raw = Settings.Secure.getString((context as Context).contentResolver, Settings.Secure.ANDROID_ID) ?: Build.BOARD
        val fp = "${Build.BOARD}_${Build.MANUFACTURER}_${Build.MODEL}_$raw"
        return md5Hex(fp)
    }

    /**
     * The name saved by setPictureMode wins. Otherwise display_color_mode 0, 1 or 2 maps to
     * standard, boosted or vivid, and a missing setting (default -1), any other value or an error
     * gives null.
     */
    fun getPictureMode(): String? {
        val context = this.context as Context
        val saved = runCatching { Settings.System.getString(context.contentResolver, "projector_picture_mode") }.getOrNull()
        if (saved != null && saved.isNotEmpty()) return saved
        return try {
            when (Settings.System.getInt(context.contentResolver, "display_color_mode", -1)) {
                0 -> "standard"
                1 -> "boosted"
                2 -> "vivid"
                else -> null
            }
        } catch (_: Exception) { null }
    }

    /**
     * Null when setSoundMode has saved nothing or the read fails.
     */
    fun getSoundMode(): String? {
        return runCatching {
            Settings.System.getString((context as Context).contentResolver, "projector_sound_mode")
        }.getOrNull()
    }

    /**
     * Tries the reboot intent, then PowerManager.reboot by reflection, then su -c reboot and a
     * plain reboot. Starting the intent without an exception counts as success, and so does the
     * reflective call once invoked. Only when every step fails does the method return false.
     */
    fun reboot(): Boolean {
        val context = this.context as Context
        try {
            val intent = Intent("android.intent.action.REBOOT").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
            return true
        } catch (_: Exception) {
            try {
                val pm = context.getSystemService(Context.POWER_SERVICE) as PowerManager
                val method = PowerManager::class.java.getMethod("reboot", String::class.java)
                method.isAccessible = true
                method.invoke(pm, "user-requested")
            } catch (_: Exception) {
                if (!runCommand("su", "-c", "reboot") && !runCommand("reboot")) return false
            }
            return true
        }
    }

    fun standby() {
        // 仅读取屏幕状态，不执行待机
        try {
            val pm = (context as Context).getSystemService(Context.POWER_SERVICE) as PowerManager
            @Suppress("DEPRECATION")
            pm.isScreenOn
        } catch (_: Exception) {}
    }

    /**
     * Each TV input becomes a map with its id, label, type and whether it is the current input. A
     * missing TvInputManager, as on devices without TV input support, or any exception gives an
     * empty list.
     */
    private fun getInputSources(): List<Map<String, Any?>> {
        val context = this.context as Context
        return try {
            val tvManager = context.getSystemService(Context.TV_INPUT_SERVICE) as? TvInputManager ?: return emptyList()
            val currentInputId = getCurrentTvInputId(tvManager)
            tvManager.tvInputList.map { input ->
                var label = try {
                    input.loadLabel(context).toString()
                } catch (_: Exception) { "" }

                // 如果标签为空，尝试从 ID 提取
                if (label.isBlank()) {
                    // A blank label falls back to the part of the id after the last dot, so
                    // com.vendor.tv/.HdmiService/HW5 gives HdmiService/HW5; an id with no dot is
                    // used whole.
                    label = input.id.substringAfterLast('.', input.id)
                    if (label.isBlank()) label = input.id
                }

                mapOf(
                    "id" to input.id,
                    "label" to label,
                    "type" to input.type,
                    "current" to (input.id == currentInputId)
                )
            }
        } catch (_: Exception) { emptyList() }
    }

    /**
     * 获取当前 TV 输入源 ID
     *
     * 优先反射调用 TvInputManager.getCurrentTvInputId()，
     * 反射失败时读取 Settings.Secure.current_tv_input_id
     */
    fun getCurrentTvInputId(tvManager: TvInputManager): String? {
        return try {
            val getId = TvInputManager::class.java.getMethod("getCurrentTvInputId")
            getId.isAccessible = true
            // as? String turns a non-string result into null instead of throwing, and that null
            // does not trigger the Settings fallback.
            getId.invoke(tvManager) as? String
        } catch (_: Exception) {
            try {
                Settings.Secure.getString((context as Context).contentResolver, "current_tv_input_id")
            } catch (_: Exception) { null }
        }
    }

    /**
     * Both methods run: a TV input key chosen from keywords in the upper-cased source is sent
     * first. Then, if an input matches the raw source, its id is written to Settings.Secure.
     */
    fun switchInputSource(source: String) {
        val context = this.context as Context
        val s = source.uppercase()

        // 尝试方式1: 通过 InputManager.injectInputEvent 发送 TV 输入源 keycode
        // 使用反射调用隐藏 API
        val keyCode = when {
            // Order matters: each HDMI rule needs HDMI plus a digit, checked from 1 upward, so
            // HDMI 12 matches HDMI_1. A bare HDMI with no digit matches no rule and gives null, so
            // no key is sent.
            s.contains("HDMI") && s.contains("1") -> KeyEvent.KEYCODE_TV_INPUT_HDMI_1
            s.contains("HDMI") && s.contains("2") -> KeyEvent.KEYCODE_TV_INPUT_HDMI_2
            s.contains("HDMI") && s.contains("3") -> KeyEvent.KEYCODE_TV_INPUT_HDMI_3
            s.contains("HDMI") && s.contains("4") -> KeyEvent.KEYCODE_TV_INPUT_HDMI_4
            s.contains("AV") || s.contains("COMPOSITE") || s.contains("SVIDEO") -> KeyEvent.KEYCODE_TV_INPUT_COMPOSITE_1
            s.contains("COMPONENT") || s.contains("YPBPR") -> KeyEvent.KEYCODE_TV_INPUT_COMPONENT_1
            s.contains("VGA") -> KeyEvent.KEYCODE_TV_INPUT_VGA_1
            // These sources have no dedicated key here and send the general TV input key.
            s.contains("DVI") || s.contains("DISPLAY PORT") || s.startsWith("DP") ||
                s.contains("TYPE-C") || s.contains("TYPEC") ||
                s.contains("TUNER") || s.contains("CABLE") -> KeyEvent.KEYCODE_TV_INPUT
            else -> null
        }
        keyCode?.let { sendTvInputKey(it) }

        // 尝试方式2: 写入 Settings.Secure.current_tv_input_id
        try {
            // Returning here when there is no TvInputManager happens after the key event has
            // already been sent.
            val tvManager = context.getSystemService(Context.TV_INPUT_SERVICE) as? TvInputManager ?: return
            val matched = tvManager.tvInputList.firstOrNull { input ->
                val label = try { input.loadLabel(context).toString() } catch (_: Exception) { "" }
                // An input matches by exact label, exact id, or id suffix after the last dot
                // ignoring case, and the first match wins. The raw source is compared, not the
                // upper-cased one.
                label == source ||
                    input.id == source ||
                    input.id.substringAfterLast('.', input.id).equals(source, ignoreCase = true)
            }
            matched?.let {
                try {
                    // Writing Settings.Secure needs a system-level permission; a refusal is
                    // ignored.
                    Settings.Secure.putString(context.contentResolver, "current_tv_input_id", it.id)
                } catch (_: Exception) {}
            }
        } catch (_: Exception) {}
    }

    /**
     * Injects a key-down and then a key-up through InputManager.injectInputEvent, found by
     * reflection. The up event's timestamps are 60 ms after the down event's. Without the
     * injection permission the call throws, and the failure is only logged.
     */
    private fun sendTvInputKey(keyCode: Int) {
        try {
            val inputManager = (context as Context).getSystemService(Context.INPUT_SERVICE)
                ?: return

            // 通过反射获取 injectInputEvent 方法
            val injectMethod = inputManager.javaClass.getMethod(
                "injectInputEvent",
                android.view.InputEvent::class.java,
                Int::class.javaPrimitiveType
            )
            injectMethod.isAccessible = true

            val now = SystemClock.uptimeMillis()
            val repeat = 0

            // 构造按下 + 抬起事件，INJECT_INPUT_EVENT_MODE_ASYNC = 2
            injectMethod.invoke(inputManager, KeyEvent(now, now, KeyEvent.ACTION_DOWN, keyCode, repeat), 2)
            // Blocks the calling thread for 50 ms between the two events.
            Thread.sleep(50)
            injectMethod.invoke(inputManager, KeyEvent(now + 60, now + 60, KeyEvent.ACTION_UP, keyCode, repeat), 2)
        } catch (e: Exception) {
            // 失败时记录到 logcat，不影响主流程
            Log.w("ProjectorPlugin", "sendTvInputKey($keyCode) failed: ${e.message}")
        }
    }

    /**
     * Every failure path returns the fixed text HDMI 1: no TvInputManager, no current id, an empty
     * id, an id missing from the input list, or an exception. Otherwise the result is the input's
     * label, else the id suffix after the last dot, else the whole id.
     */
    fun getCurrentInputSource(): String {
        val context = this.context as Context
        try {
            val tvManager = context.getSystemService(Context.TV_INPUT_SERVICE) as? TvInputManager ?: return "HDMI 1"
            val currentInputId = getCurrentTvInputId(tvManager) ?: return "HDMI 1"
            if (currentInputId.isEmpty()) return "HDMI 1"

            val current = tvManager.tvInputList.find { it.id == currentInputId }
                ?: return "HDMI 1"

            val label = try { current.loadLabel(context).toString() } catch (_: Exception) { "" }
            // 标签为空时使用 ID 的末段或完整 ID
            if (!label.isBlank()) return label
            return currentInputId.substringAfterLast('.', currentInputId).takeIf { !it.isBlank() } ?: currentInputId
        } catch (_: Exception) { return "HDMI 1" }
    }

    // ===== 以太网信息 =====
    fun getEthernetInfo(): Map<String, Any?> {
        // First finds any network with the Ethernet transport and takes its first IPv4 link
        // address; such a network counts as connected even without IPv4, leaving ip empty. Only
        // when none is found are interfaces scanned, and then an up, non-loopback interface named
        // eth* or en* with a non-loopback IPv4 address counts. The scan does not stop at a match,
        // so the last matching interface's address is reported.
        try {
            val cm = (context as Context).applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            var connected = false
            var ip = ""
            // 方式一：通过 ConnectivityManager
            @Suppress("DEPRECATION")
            for (network in cm.allNetworks) {
                val caps = try { cm.getNetworkCapabilities(network) } catch (_: Exception) { null }
                if (caps?.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) == true) {
                    ip = try {
                        cm.getLinkProperties(network)?.linkAddresses
                            ?.map { it.address }
                            ?.firstOrNull { it is Inet4Address }
                            ?.hostAddress ?: ""
                    } catch (_: Exception) { "" }
                    connected = true
                    break
                }
            }
            // 方式二：遍历网络接口
            if (!connected) {
                try {
                    val ifaces = NetworkInterface.getNetworkInterfaces().toList()
                    for (iface in ifaces) {
                        if (!iface.isUp || iface.isLoopback) continue
                        val name = iface.name.lowercase(Locale.ROOT)
                        if (name.startsWith("eth") || name.startsWith("en")) {
                            val addr = iface.inetAddresses.toList()
                                .firstOrNull { it is Inet4Address && !it.isLoopbackAddress }
                            if (addr != null) {
                                connected = true
                                addr.hostAddress?.let { ip = it }
                            }
                        }
                    }
                } catch (_: Exception) {}
            }
            return mapOf("connected" to connected, "ip" to ip)
        } catch (_: Exception) { return mapOf("connected" to false, "ip" to "") }
    }

    /**
     * With all-files access, or below Android 11 where access is treated as granted, the real
     * directory is scanned. Without it, only the primary external root and paths under it are
     * answered.
     */
    fun listDirectory(path: String): List<Map<String, Any?>> {
        // Android 11+ 无 MANAGE_EXTERNAL_STORAGE 权限时，外部存储内的目录通过 MediaStore 列出
        if (if (Build.VERSION.SDK_INT >= 30) Environment.isExternalStorageManager() else true) {
            return scanDirectory(path)
        }
        val externalRoot = Environment.getExternalStorageDirectory().absolutePath
        // The root itself, or a path under it followed by a slash, passes; a sibling such as
        // /storage/emulated/0x is refused because the prefix test includes the trailing slash.
        if (!path.equals(externalRoot) && !path.startsWith("$externalRoot/")) return emptyList()
        if (Build.VERSION.SDK_INT < 29) return scanDirectory(path)
        return listDirectoryViaMediaStore(path)
    }

    /**
     * Queries every image, video and audio row in external MediaStore, keeps the rows whose DATA
     * path lies under the external root, and builds a one-level listing from those paths.
     * Directories are inferred from path segments, so folders without media do not appear and
     * other file types are never listed; modified is always 0.
     */
    private fun listDirectoryViaMediaStore(path: String): List<Map<String, Any?>> {
        val extRoot = Environment.getExternalStorageDirectory().absolutePath
        val files = mutableListOf<Pair<String, Pair<String, Long>>>()
        try {
            val prefix = Environment.getExternalStorageDirectory().absolutePath + "/"
            val uri = MediaStore.Files.getContentUri("external")
            val projection = arrayOf(
                MediaStore.Files.FileColumns.DATA,
                MediaStore.Files.FileColumns.DISPLAY_NAME,
                MediaStore.Files.FileColumns.SIZE
            )
            (context as Context).contentResolver.query(uri, projection,
                MediaStore.Files.FileColumns.MEDIA_TYPE + " IN (${MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE},${MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO},${MediaStore.Files.FileColumns.MEDIA_TYPE_AUDIO})",
                null, null)?.use { cursor ->
                val colPath = cursor.getColumnIndex(MediaStore.Files.FileColumns.DATA)
                // DISPLAY_NAME must exist (OrThrow), while DATA and SIZE may be absent. Without
                // DATA no row can be placed, and a missing size becomes 0.
                val colName = cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.DISPLAY_NAME)
                val colSize = cursor.getColumnIndex(MediaStore.Files.FileColumns.SIZE)
                while (cursor.moveToNext()) {
                    val p = if (colPath >= 0) cursor.getString(colPath) else null
                    if (p.isNullOrEmpty() || !p.startsWith(prefix)) continue
                    // A null display name falls back to the last path segment.
                    val n = cursor.getString(colName) ?: p.substringAfterLast('/', p)
                    val s = if (colSize >= 0) cursor.getLong(colSize) else 0L
                    files += Pair(p, Pair(n, s))
                }
            }
        } catch (_: Exception) { }
        // At the root, each row contributes its first segment below the root, toSet merges
        // duplicates, and the names sort case-sensitively. With root /storage/emulated/0, both
        // .../DCIM/a.jpg and .../DCIM/x/b.jpg yield one DCIM entry.
        return if (path == extRoot) {
            files.map { it.first.removePrefix("$extRoot/").substringBefore("/") }
                .filter { it.isNotEmpty() && it != "." }
                .toSet()
                .map { topDir ->
                    mapOf("name" to topDir, "path" to "$extRoot/$topDir", "isDirectory" to true, "size" to 0L, "modified" to 0L)
                }.sortedBy { it["name"] as String }
        } else {
            // Below the root, relative paths are matched against the directory plus a slash. An
            // entry with no further slash is a file here; otherwise its next segment is a
            // subdirectory. For path root/Music, root/Music/a.mp3 is a file, and
            // root/Music/Live/b.mp3 adds the directory Live.
            val relDir = path.removePrefix("$extRoot/") + "/"
            val dirs = TreeSet<String>()
            val fileItems = mutableListOf<Map<String, Any?>>()
            for ((fp, details) in files) {
                val rel = fp.removePrefix("$extRoot/")
                if (!rel.startsWith(relDir)) continue
                val sub = rel.removePrefix(relDir)
                if (sub.isEmpty()) continue
                val idx = sub.indexOf('/')
                if (idx < 0) {
                    fileItems += mapOf(
                        "name" to details.first,
                        "path" to fp,
                        "isDirectory" to false, "size" to details.second, "modified" to 0L)
                } else {
                    dirs += sub.substring(0, idx)
                }
            }
            // Directories come before files, each group sorted case-insensitively, and
            // subdirectory paths are built from the requested path.
            val items = dirs.sortedBy { it.lowercase() }.map { name ->
                mapOf("name" to name, "path" to "$path/$name", "isDirectory" to true, "size" to 0L, "modified" to 0L)
            }.toMutableList<Map<String, Any?>>()
            items.addAll(fileItems.sortedBy { (it["name"] as String).lowercase() })
            items
        }
    }

    // ===== WiFi =====
    fun getCurrentWifi(): Map<String, Any?> {
        // Combines up to three SSID sources and reports signal on a 0..100 scale. Placeholders
        // such as <unknown ssid>, returned when location permission or location services are off,
        // count as empty, and the BSSID 02:00:00:00:00:00 counts as hidden.
        val context = this.context as Context
        try {
            // 第一步：尝试从 WifiManager 获取状态信息（BSSID、IP、signal）
            // SSID 可能为 <unknown ssid>，也可能为空
            val wifiManager = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
            @Suppress("DEPRECATION")
            val connectionInfo: WifiInfo? = wifiManager.connectionInfo
            var ssid = connectionInfo?.ssid?.trim('"') ?: ""
            var bssid = connectionInfo?.bssid ?: ""
            if (ssid.isEmpty() || ssid.startsWith("<")) ssid = ""
            if (bssid.isEmpty() || bssid.startsWith("<") || bssid == "02:00:00:00:00:00") bssid = ""

            // 第二步：Android 11+ 使用 NetworkCapabilities.transportInfo 获取真实 SSID
            if (ssid.isEmpty() && Build.VERSION.SDK_INT >= 30) {
                try {
                    val cm = context.applicationContext.getSystemService(
                        Context.CONNECTIVITY_SERVICE
                    ) as ConnectivityManager
                    // activeNetwork is the default network; when it is not Wi-Fi, transportInfo is
                    // not a WifiInfo and the cast yields null.
                    val caps = cm.getNetworkCapabilities(cm.activeNetwork)
                    val wifiInfo = caps?.transportInfo as? WifiInfo
                    val realSsid = wifiInfo?.ssid?.trim('"') ?: ""
                    if (realSsid.isNotEmpty() && !realSsid.startsWith("<")) {
                        try { wifiInfo?.bssid?.let { bssid = it } } catch (_: Exception) {}
                        ssid = realSsid
                    }
                } catch (_: Exception) {}
            }

            // 第三步：仍有 BSSID 但无 SSID 则通过 scanResults 匹配
            if (ssid.isEmpty() && bssid.isNotEmpty()) {
                try {
                    // Only cached scan results are searched and no scan is started, so a stale or
                    // empty cache leaves ssid empty.
                    ssid = wifiManager.scanResults.firstOrNull {
                        it.BSSID?.equals(bssid, ignoreCase = true) == true
                    }?.SSID ?: ""
                } catch (_: Exception) {}
            }

            // 获取连接状态 — 用 NetworkCapabilities 判断 WiFi 连接状态，失败时退回 networkId
            val connected = try {
                // connected reflects whether the default network uses Wi-Fi; only if that query
                // throws does it fall back to checking for a valid networkId.
                val cm2 = context.applicationContext.getSystemService(
                    Context.CONNECTIVITY_SERVICE
                ) as ConnectivityManager
                val caps = cm2.getNetworkCapabilities(cm2.activeNetwork)
                caps?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true
            } catch (_: Exception) {
                connectionInfo != null && connectionInfo.networkId != -1
            }

            var ip = ""
            try {
                // ipAddress packs IPv4 little-endian, lowest byte first, so 0x0101A8C0 becomes
                // 192.168.1.1. A value of 0 means no address and leaves ip empty.
                val ipInt = connectionInfo?.ipAddress ?: 0
                if (ipInt != 0) {
                    val bytes = byteArrayOf(
                        (ipInt and 0xFF).toByte(),
                        (ipInt shr 8 and 0xFF).toByte(),
                        (ipInt shr 16 and 0xFF).toByte(),
                        (ipInt shr 24 and 0xFF).toByte(),
                    )
                    ip = InetAddress.getByAddress(bytes).hostAddress ?: ""
                }
            } catch (_: Exception) {}

            // calculateSignalLevel with 101 levels maps RSSI onto 0..100. An RSSI of Int.MIN_VALUE
            // counts as unknown and gives -1.
            @Suppress("DEPRECATION")
            val signalLevel = if (connectionInfo != null && connectionInfo.rssi != Int.MIN_VALUE)
                WifiManager.calculateSignalLevel(connectionInfo.rssi, 101).coerceAtMost(100)
            else -1

            return mapOf(
                "ssid" to ssid,
                "bssid" to bssid,
                "ip" to ip,
                "signal" to signalLevel,
                "connected" to connected,
            )
        } catch (_: Exception) {}
        // Reached only when an exception escapes the steps above, such as a failed WifiManager
        // cast.
        return mapOf(
            "ssid" to "",
            "bssid" to "",
            "ip" to "",
            "signal" to -1,
            "connected" to false,
        )
    }

    fun scanWifi(): List<Map<String, Any?>> {
        // startScan only requests a scan, which the system may throttle, so the list is whatever
        // results are cached at that moment. Networks with an empty SSID are dropped and the rest
        // sorted strongest first; one SSID can appear several times, once per access point.
        return try {
            val wm = (context as Context).applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
            @Suppress("DEPRECATION")
            try { wm.startScan() } catch (_: Exception) {}
            wm.scanResults.filter { !it.SSID.isNullOrEmpty() }.sortedByDescending { it.level }.map { r ->
                val ssid = r.SSID
                @Suppress("DEPRECATION")
                val level = WifiManager.calculateSignalLevel(r.level, 101).coerceAtMost(100)
                // 根据 capabilities 判断加密方式
                val capabilities: String = r.capabilities
                // Only a key scheme marks a network secured; an open one lists just "[ESS]" or "[OPEN]".
                val isSecured = listOf("WEP", "PSK", "EAP", "SAE").any { capabilities.contains(it) }
                mapOf(
                    "ssid" to ssid,
                    "signal" to level,
                    "secured" to isSecured,
                    "bssid" to (r.BSSID ?: ""),
                    "capabilities" to (r.capabilities ?: ""),
                )
            }
        } catch (_: Exception) { emptyList() }
    }

    // ===== 安全检测 =====
    fun checkSecurity(expectedSignature: String?): Map<String, Any?> {
        // The expected SHA-256 is trimmed and compared ignoring case. A missing expected value or
        // an unreadable signature counts as tampered, so an empty expectedSha256 always reports
        // tampered. All four checks run on every call, including a local socket connect of up to
        // 150 ms.
        val expected = expectedSignature?.trim()?.uppercase() ?: ""
        // 检测签名是否被篡改
        val currentSig = getAppSignature()
        val tampered = if (currentSig.isEmpty() || expected.isEmpty()) true else !currentSig.equals(expected, ignoreCase = true)

        // 检测 root
        val rooted = hasRootBinary() || hasRootUtility() || hasRootApp()

        // 检测模拟器
        val emulator = isEmulator()

        // 检测 Frida
        val frida = isFridaRunning()

        return mapOf(
            "tampered" to tampered,
            "rooted" to rooted,
            "emulator" to emulator,
            "frida" to frida,
            "signature" to currentSig,
        )
    }

    /**
     * Hashes the first signer's encoded certificate bytes with SHA-256 into 64 lowercase hex
     * characters. Any failure returns an empty string, which checkSecurity reads as tampered.
     */
    fun getAppSignature(): String {
        val context = this.context as Context
        try {
            val pm = context.packageManager
            val signature = if (Build.VERSION.SDK_INT >= 28) {
                val sigInfo = pm.getPackageInfo(context.packageName, PackageManager.GET_SIGNING_CERTIFICATES)
                sigInfo.signingInfo?.apkContentsSigners?.firstOrNull()
            } else {
                @Suppress("DEPRECATION")
                val sigInfo = pm.getPackageInfo(context.packageName, PackageManager.GET_SIGNATURES)
                @Suppress("DEPRECATION")
                sigInfo.signatures?.firstOrNull()
            }
            if (signature != null) {
                val md = MessageDigest.getInstance("SHA-256")
                val hash = md.digest(signature.toByteArray())
                return hash.joinToString("") { "%02x".format(it) }
            }
        } catch (_: Exception) {}
        return ""
    }

    /**
     * Checks fixed su locations plus su in every PATH directory, and any existing file counts. A
     * null PATH adds nothing. Only existence is tested, not whether the file runs.
     */
    private fun hasRootBinary(): Boolean {
        val paths = listOf(
            "/system/bin/su",
            "/system/xbin/su",
            "/sbin/su",
            "/system/bin/.ext/.su",
            "/system/usr/we-need-root/su-backup",
            "/su/bin/su",
            "/data/local/xbin/su",
            "/data/local/bin/su",
            "/system/sd/xbin/su",
            "/system/bin/failsafe/su",
            "/vendor/bin/su",
        ) + (System.getenv("PATH")?.split(":") ?: emptyList()).map { "$it/su" }

        return paths.any { File(it).exists() }
    }

    /**
     * Runs one shell lookup per name through commandExists; finding either name counts as rooted.
     */
    private fun hasRootUtility(): Boolean {
        // 检测 su / magisk 命令是否存在
        return commandExists("su") || commandExists("magisk")
    }

    /**
     * A package counts as installed when getPackageInfo returns without throwing. On Android 11+
     * package-visibility rules hide packages the manifest does not declare, and then this reports
     * false.
     */
    @Suppress("DEPRECATION")
    private fun hasRootApp(): Boolean {
        val rootApps = listOf(
            "com.topjohnwu.magisk",         // Magisk
            "eu.chainfire.supersu",         // SuperSU
            "com.koushikdutta.superuser",   // Superuser
            "com.noshufou.android.su",      // Superuser
        )
        return try {
            val pm = (context as Context).packageManager
            rootApps.any { pkg ->
                runCatching { pm.getPackageInfo(pkg, 0) }.getOrNull() != null
            }
        } catch (_: Exception) { false }
    }

    /**
     * Lower-cases the build fields and reports an emulator when any listed substring appears in
     * any of the three groups; one match is enough.
     */
    private fun isEmulator(): Boolean {
        // 检测常见模拟器特征
        val fingerprint = Build.FINGERPRINT.lowercase()
        val hardware = Build.HARDWARE.lowercase()
        val product = Build.PRODUCT.lowercase()
        val model = Build.MODEL.lowercase()
        val manufacturer = Build.MANUFACTURER.lowercase()
        val board = Build.BOARD.lowercase()

        // Build.FINGERPRINT / PRODUCT / MODEL 包含模拟器标识
        val isEmuBuild = fingerprint.contains("generic")
            || fingerprint.contains("unknown")
            || product.contains("sdk")
            || product.contains("vbox")
            || product.contains("emulator")
            || product.contains("simulator")
            || model.contains("google_sdk")
            || model.contains("emulator")
            || model.contains("android sdk built for x86")

        // HARDWARE / BOARD 检测
        val isEmuHardware = hardware.contains("goldfish")
            || hardware.contains("ranchu")
            || hardware.contains("vbox86")
            || board.contains("goldfish")
            || board.contains("ranchu")

        // MANUFACTURER 检测
        val isEmuManuf = manufacturer.contains("genymotion")

        return isEmuBuild || isEmuHardware || isEmuManuf
    }

    private fun isFridaRunning(): Boolean {
        // 检测 Frida 端口
        try {
            val socket = java.net.Socket()
            socket.connect(java.net.InetSocketAddress("127.0.0.1", 27042), 150)
            socket.close()
            return true
        } catch (_: Exception) {}

        // 检测 Frida 服务器文件
        val fridaPaths = listOf(
            "/data/local/tmp/frida-server",
            "/data/local/tmp/re.frida.server",
            "/sdcard/frida-server",
        )
        return fridaPaths.any { File(it).exists() }
    }

    // ===== 资源读取 =====
    fun getDrawable(index: Int): Drawable? {
        val typedArray = store as TypedArray
        // A non-zero resource id is resolved through ResourceManager.get().getDrawable with the held context; otherwise the
        // TypedArray's own drawable is returned.
        if (typedArray.hasValue(index)) {
            val resourceId = typedArray.getResourceId(index, 0)
            if (resourceId != 0) {
                return ResourceManager.get().getDrawable(context as Context, resourceId)
            }
        }
        // With no value at index, the TypedArray's getDrawable returns null.
        return typedArray.getDrawable(index)
    }

    /**
     * Resolves a font attribute to a Typeface. With no resource id, or with a restricted context,
     * it returns null without calling fontCallback. For a res/ path a cache hit is posted to
     * fontCallback and returned, an XML font family goes to Typefaces.loadFamily, and any other
     * file is loaded, cached and reported. The TypedValue in state is shared across calls, so
     * concurrent calls would overwrite each other's values.
     */
    fun getFont(index: Int, style: Int, fontCallback: FontCallback): Typeface? {
        val resourceId = (store as TypedArray).getResourceId(index, 0)
        var typeface: Typeface? = null
        if (resourceId != 0) {
            if (state == null) {
                state = TypedValue()
            }
            val context = this.context as Context
            val value = state as TypedValue
            if (!context.isRestricted) {
                val resources = context.resources
                // resolveRefs true follows resource references to the final value; a value with no
                // string means the resource is not a font, and NotFoundException is thrown.
                resources.getValue(resourceId, value, true)
                val string = value.string
                    ?: throw Resources.NotFoundException("Resource \"" + resources.getResourceName(resourceId) + "\" ("
                        + Integer.toHexString(resourceId) + ") is not a Font: " + value)
                val path = string.toString()
                // Only paths under res/ are loaded; anything else reports through fontCallback.onFontRetrievalFailed()
                // and returns null.
                if (!path.startsWith("res/")) {
                    fontCallback.onFontRetrievalFailed()
                } else {
                    val assetCookie = value.assetCookie
                    val cache = Typefaces.cache
                    // The cache key combines resources, id, path, asset cookie and style, so the
                    // same font file in another style is cached separately.
                    val cached = cache.get(Typefaces.cacheKey(resources, resourceId, path, assetCookie, style))
                    if (cached != null) {
                        // Even a cache hit is reported asynchronously through a main-thread post,
                        // after this method has already returned the typeface.
                        Handler(Looper.getMainLooper()).post(FontRetrievedTask(5, fontCallback, cached))
                        typeface = cached
                    } else {
                        try {
                            if (path.lowercase(Locale.getDefault()).endsWith(".xml")) {
                                val family = Compat.readFontFamily(resources.getXml(resourceId), resources)
                                if (family == null) {
                                    Log.e("ResourcesCompat", "Failed to find font-family tag")
                                    fontCallback.onFontRetrievalFailed()
                                    return typeface
                                }
                                // The family path returns directly, so its result is not put into
                                // the cache here.
                                return Typefaces.loadFamily(context, family, resources, resourceId, path, value.assetCookie, style, fontCallback)
                            }
                            val fileAssetCookie = value.assetCookie
                            val loaded = Typefaces.fileLoader.load(context, resources, resourceId, path, style)
                            if (loaded != null) {
                                cache.put(Typefaces.cacheKey(resources, resourceId, path, fileAssetCookie, style), loaded)
                            }
                            if (loaded != null) {
                                Handler(Looper.getMainLooper()).post(FontRetrievedTask(5, fontCallback, loaded))
                            } else {
                                fontCallback.onFontRetrievalFailed()
                            }
                            return loaded
                        } catch (e: XmlPullParserException) {
                            Log.e("ResourcesCompat", "Failed to parse xml resource $path", e)
                        } catch (e: IOException) {
                            Log.e("ResourcesCompat", "Failed to read xml resource $path", e)
                        }
                        // Reached only after a parse or read error; typeface is still null, so
                        // null is returned.
                        fontCallback.onFontRetrievalFailed()
                    }
                }
                return typeface
            }
        }
        return null
    }

    /**
     * A recycled TypedArray must not be read again, so getDrawable and getFont fail on this
     * instance afterwards.
     */
    fun recycle() {
        (store as TypedArray).recycle()
    }

    // ===== 按键分发 =====
    @Suppress("UNCHECKED_CAST")
    fun handleEvent(event: KeyEvent): Boolean {
        // store holds the responders, and state holds the set of events this instance redispatched
        // itself.
        val responders = store as Array<KeyResponder>
        // An event found in the set is one that onUnhandled sent back through the view tree;
        // removing it and returning false lets the framework handle it normally instead of
        // looping.
        if ((state as HashSet<Any?>).remove(event)) {
            return false
        }
        if (responders.isNotEmpty()) {
            // Each responder gets the event with its own reply, and all replies share one tracker.
            // The method returns true right away, before the responders answer.
            val tracker = KeyEventTracker(this, event)
            for (responder in responders) {
                val reply = KeyEventReply()
                reply.tracker = tracker
                reply.answered = false
                responder.handleEvent(event, reply)
            }
            return true
        }
        // With no responders the event goes straight to onUnhandled.
        onUnhandled(event)
        return true
    }

    @Suppress("UNCHECKED_CAST")
    fun onUnhandled(event: KeyEvent) {
        // context holds the view delegate, and a null delegate drops the event. Only a
        // TextInputConnection gets the custom editing below; any other connection receives the raw
        // key through sendKeyEvent.
        val redispatched = state as HashSet<Any?>
        val viewDelegate = context as ViewDelegate?
        if (viewDelegate != null) {
            val textInput = (viewDelegate as TextInputViewDelegate).textInput
            var handled = false
            // Keys reach the text input only while the input method manager is accepting text.
            if (textInput.inputMethodManager.isAcceptingText()) {
                val connection = textInput.connection
                if (connection != null) {
                    if (connection is TextInputConnection) {
                        val editable = connection.editable
                        // Only key-down events are handled here, so key-up events fall through to
                        // the redispatch below.
                        if (event.action == KeyEvent.ACTION_DOWN) {
                            // Arrow keys go to connection.moveHorizontally (left and right) and connection.moveVertically (up
                            // and down), together with the Shift state.
                            if (event.keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
                                handled = connection.moveHorizontally(true, event.isShiftPressed)
                            } else if (event.keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                                handled = connection.moveHorizontally(false, event.isShiftPressed)
                            } else if (event.keyCode == KeyEvent.KEYCODE_DPAD_UP) {
                                handled = connection.moveVertically(true, event.isShiftPressed)
                            } else if (event.keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
                                handled = connection.moveVertically(false, event.isShiftPressed)
                            } else if ((event.keyCode == KeyEvent.KEYCODE_ENTER || event.keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER)
                                && (connection.editorInfo.inputType and InputType.TYPE_TEXT_FLAG_MULTI_LINE) == 0) {
                                // 非多行输入时回车触发编辑器动作
                                connection.performEditorAction(connection.editorInfo.imeOptions and EditorInfo.IME_MASK_ACTION)
                                // The action is imeOptions masked to its action bits.
                                handled = true
                            } else {
                                // Typing replaces the selection with the event's character and
                                // puts the cursor after it: "abcd" with selection 1..3 and key x
                                // gives "axd" with the cursor at 2. Keys without a unicode
                                // character, or an editable with no selection, stay unhandled.
                                val selectionStart = Selection.getSelectionStart(editable)
                                val selectionEnd = Selection.getSelectionEnd(editable)
                                val unicodeChar = event.unicodeChar
                                if (selectionStart >= 0 && selectionEnd >= 0 && unicodeChar != 0) {
                                    val min = Math.min(selectionStart, selectionEnd)
                                    val max = Math.max(selectionStart, selectionEnd)
                                    // The batch edit groups the delete, the insert and the
                                    // selection change into one update for the input method.
                                    connection.beginBatchEdit()
                                    if (min != max) {
                                        editable.delete(min, max)
                                    }
                                    editable.insert(min, unicodeChar.toChar().toString())
                                    val cursor = min + 1
                                    connection.setSelection(cursor, cursor)
                                    connection.endBatchEdit()
                                    handled = true
                                }
                            }
                        }
                    } else {
                        handled = connection.sendKeyEvent(event)
                    }
                }
            }
            // An unhandled event is marked and dispatched from the root view; if it comes back to
            // handleEvent, it is removed from the set there. If it is still in the set afterwards,
            // something in the view tree consumed it first.
            if (!handled) {
                redispatched.add(event)
                viewDelegate.getRootView().dispatchKeyEvent(event)
                if (redispatched.remove(event)) {
                    Log.w("KeyboardManager", "A redispatched key event was consumed before reaching KeyboardManager")
                }
            }
        }
    }

    // ===== 窗口布局 =====
    @Suppress("UNCHECKED_CAST")
    fun onWindowLayoutChanged(activity: Activity, layoutInfo: WindowLayoutInfo) {
        // context holds each activity's last layout in a WeakHashMap, so finished activities drop
        // out, and the lock in state guards it. A layout equal to the stored one is ignored, so
        // listeners hear only changes.
        val layouts = context as WeakHashMap<Activity, WindowLayoutInfo>
        val layoutLock = state as ReentrantLock
        layoutLock.lock()
        try {
            if (layoutInfo == layouts[activity]) {
                return
            }
            layouts[activity] = layoutInfo
        } finally {
            layoutLock.unlock()
        }
        // Listeners are notified outside the lock; each one registered for this activity records
        // the layout and receives it.
        for (listener in (store as WindowLayoutBackend).registry.listeners) {
            if (listener.activity != activity) {
                continue
            }
            listener.lastLayout = layoutInfo
            listener.callback.accept(layoutInfo)
        }
    }

    // ===== 打开链接 =====
    fun openUrl(url: String, useCustomTabs: Boolean, webViewOptions: WebViewOptions, browserOptions: BrowserOptions): Boolean {
        // Custom Tabs is used when requested and every header name is one of four allowed names,
        // compared ignoring case. Otherwise, or when no activity handles the Custom Tabs intent,
        // the URL goes to WebViewActivity. Example: a header Authorization forces the WebView
        // path.
        val headers = webViewOptions.headers
        // state must hold the current Activity; without one, NoActivityException is thrown before anything is
        // launched.
        if (state as Activity? == null) {
            throw NoActivityException()
        }
        val headersBundle = toBundle(headers)
        // 仅当请求头都在允许列表内时使用 Custom Tabs 打开
        if (useCustomTabs && headers.keys.all { key ->
                when (key.lowercase(Locale.US)) {
                    "accept", "content-language", "content-type", "accept-language" -> true
                    else -> false
                }
            }) {
            val uri = Uri.parse(url)
            val activityContext: Context = state as Activity
            val intent = Intent("android.intent.action.VIEW")
            intent.putExtra("android.support.customtabs.extra.TITLE_VISIBILITY", if (browserOptions.showTitle) 1 else 0)
            var startOptions: Bundle? = null
            // A fresh intent never has the session extra, so a null binder is always put, which
            // marks the intent as a Custom Tabs launch without a session.
            if (!intent.hasExtra("android.support.customtabs.extra.SESSION")) {
                val sessionBundle = Bundle()
                sessionBundle.putBinder("android.support.customtabs.extra.SESSION", null)
                intent.putExtras(sessionBundle)
            }
            intent.putExtra("android.support.customtabs.extra.EXTRA_ENABLE_INSTANT_APPS", true)
            intent.putExtras(Bundle())
            intent.putExtra("androidx.browser.customtabs.extra.SHARE_STATE", 0)
            // The first adjusted default locale becomes an Accept-Language header when the intent
            // has none yet.
            val locales = LocaleList.getAdjustedDefault()
            val languageTag = if (locales.size() > 0) locales.get(0).toLanguageTag() else null
            if (!TextUtils.isEmpty(languageTag)) {
                val browserHeaders = if (intent.hasExtra("com.android.browser.headers")) {
                    intent.getBundleExtra("com.android.browser.headers")!!
                } else {
                    Bundle()
                }
                if (!browserHeaders.containsKey("Accept-Language")) {
                    browserHeaders.putString("Accept-Language", languageTag)
                    intent.putExtra("com.android.browser.headers", browserHeaders)
                }
            }
            val sdk = Build.VERSION.SDK_INT
            var options: ActivityOptions? = null
            // Android 14+ adds options through LaunchOptionsApi34 and Android 16+ through LaunchOptionsApi36; below 14 no
            // options bundle is passed.
            if (sdk >= 34) {
                options = ActivityOptions.makeBasic()
                LaunchOptionsApi34.setShareIdentityEnabled(options)
            }
            if (sdk >= 36) {
                if (options == null) {
                    options = ActivityOptions.makeBasic()
                }
                // Touches outside the tab pass through to the app underneath unless the intent
                // disabled background interaction.
                LaunchOptionsApi36.setAllowPassThroughOnTouchOutside(options,
                    !intent.getBooleanExtra("androidx.browser.customtabs.extra.DISABLE_BACKGROUND_INTERACTION", false))
            }
            if (options != null) {
                startOptions = options.toBundle()
            }
            intent.putExtra("com.android.browser.headers", headersBundle)
            try {
                intent.data = uri
                // An ActivityNotFoundException here, when no browser handles the intent, falls
                // through to the WebView path.
                activityContext.startActivity(intent, startOptions)
                return true
            } catch (_: ActivityNotFoundException) {}
        }
        val activity = state as Activity
        // WebViewActivity receives the URL, the JavaScript and DOM-storage switches and the
        // headers; if it cannot be started, the result is false.
        val intent = Intent(activity, WebViewActivity::class.java).putExtra("url", url)
            .putExtra("enableJavaScript", webViewOptions.enableJavaScript)
            .putExtra("enableDomStorage", webViewOptions.enableDomStorage)
            .putExtra("com.android.browser.headers", headersBundle)
        return try {
            (state as Activity).startActivity(intent)
            true
        } catch (_: ActivityNotFoundException) {
            false
        }
    }

    fun isCustomTabsSupported(): Boolean {
        // Checks the default handler for http URLs first, then any extra packages (none here); the
        // first package exposing the Custom Tabs service counts. From Android 11, package
        // visibility can hide browsers unless the manifest declares queries.
        val context = this.context as Context
        val extraPackages: List<String>? = Collections.emptyList()
        val packageManager = context.packageManager
        var packages: List<String> = extraPackages ?: ArrayList()
        val defaultHandler = packageManager.resolveActivity(Intent("android.intent.action.VIEW", Uri.parse("http://")), 0)
        if (defaultHandler != null) {
            val packageName = defaultHandler.activityInfo.packageName
            val withDefault = ArrayList<String>(packages.size + 1)
            withDefault.add(packageName)
            if (extraPackages != null) {
                withDefault.addAll(extraPackages)
            }
            packages = withDefault
        }
        val serviceIntent = Intent("android.support.customtabs.action.CustomTabsService")
        var found: String? = null
        for (candidate in packages) {
            serviceIntent.setPackage(candidate)
            if (packageManager.resolveService(serviceIntent, 0) != null) {
                found = candidate
                break
            }
        }
        if (found == null && Build.VERSION.SDK_INT >= 30) {
            Log.w("CustomTabsClient",
                "Unable to find any Custom Tabs packages, you may need to add a <queries> element to your manifest. See the docs for CustomTabsClient#getPackageName.")
        }
        return found != null
    }

    // ===== 偏好存储 =====
    fun getPreferences(options: PreferenceOptions): SharedPreferences {
        // A null fileName selects the default file, named after the package name plus
        // _preferences; any other name opens that private file.
        val name = options.fileName
        val context = this.context as Context
        if (name == null) {
            return context.getSharedPreferences(context.packageName + "_preferences", Context.MODE_PRIVATE)
        }
        return context.getSharedPreferences(name, Context.MODE_PRIVATE)
    }

    override fun getKeys(allowList: List<String>?, options: PreferenceOptions): List<String> {
        // Returns, in the map's iteration order, the keys of the entries that
        // StoredValues.isAllowed accepts, the same filter getAll and clear use.
        val all = getPreferences(options).all
        val filtered = LinkedHashMap<String, Any?>()
        for (entry in all.entries) {
            // StoredValues.isAllowed decides each entry against the allow list; a null list is
            // passed as null.
            if (StoredValues.isAllowed(entry.key, entry.value, allowList?.toSet())) {
                filtered[entry.key] = entry.value
            }
        }
        return filtered.keys.toList()
    }

    override fun getAll(allowList: List<String>?, options: PreferenceOptions): Map<String, Any> {
        val all = getPreferences(options).all
        val values = HashMap<String, Any>()
        for (entry in all.entries) {
            if (StoredValues.isAllowed(entry.key, entry.value, allowList?.toSet())) {
                val value = entry.value
                // Null values are skipped; the rest are decoded by StoredValues.decode using the ListEncoder held in
                // state.
                if (value != null) {
                    // The !! requires decode to return non-null for every stored non-null value.
                    values[entry.key] = StoredValues.decode(value, state as ListEncoder)!!
                }
            }
        }
        return values
    }

    override fun setEncodedStringList(key: String, value: String, options: PreferenceOptions) {
        // The string is stored as given; getStringList classifies it later by its prefix.
        getPreferences(options).edit().putString(key, value).apply()
    }

    override fun getDouble(key: String, options: PreferenceOptions): Double? {
        // A key holding a non-string value makes getString throw ClassCastException.
        val preferences = getPreferences(options)
        if (preferences.contains(key)) {
            // Doubles are stored as strings (see setDouble), so the string is decoded back through
            // StoredValues.decode.
            return StoredValues.decode(preferences.getString(key, ""), state as ListEncoder) as Double
        }
        return null
    }

    override fun setBool(key: String, value: Boolean, options: PreferenceOptions) {
        getPreferences(options).edit().putBoolean(key, value).apply()
    }

    override fun setPlatformEncodedStringList(key: String, value: List<String>, options: PreferenceOptions) {
        // A list is stored as a fixed marker followed by ListEncoder.encode's encoding; getPlatformEncodedStringList and getStringList recognise the
        // marker.
        val encoded = "VGhpcyBpcyB0aGUgcHJlZml4IGZvciBhIGxpc3Qu" + (state as ListEncoder).encode(value)
        getPreferences(options).edit().putString(key, encoded).apply()
    }

    override fun getPlatformEncodedStringList(key: String, options: PreferenceOptions): ArrayList<String>? {
        val preferences = getPreferences(options)
        if (preferences.contains(key)) {
            val string = preferences.getString(key, "")!!
            // The marker followed by "!" is a different format, which getStringList reports as JSON_ENCODED,
            // so it is excluded here.
            if (string.startsWith("VGhpcyBpcyB0aGUgcHJlZml4IGZvciBhIGxpc3Qu")
                && !string.startsWith("VGhpcyBpcyB0aGUgcHJlZml4IGZvciBhIGxpc3Qu!")) {
                // A null decode result gives null, and non-string items in the decoded list are
                // dropped.
                val decoded = StoredValues.decode(preferences.getString(key, ""), state as ListEncoder) as List<*>?
                if (decoded != null) {
                    val list = ArrayList<String>()
                    for (item in decoded) {
                        if (item is String) {
                            list.add(item)
                        }
                    }
                    return list
                }
            }
        }
        return null
    }

    override fun clear(allowList: List<String>?, options: PreferenceOptions) {
        // Keys are collected first and then removed through one editor that is applied once, so
        // the map is not changed while it is being iterated.
        val preferences = getPreferences(options)
        val editor = preferences.edit()
        val all = preferences.all
        val toRemove = ArrayList<String>()
        for (key in all.keys) {
            if (StoredValues.isAllowed(key, all[key], allowList?.toSet())) {
                toRemove.add(key)
            }
        }
        for (key in toRemove) {
            editor.remove(key)
        }
        editor.apply()
    }

    override fun getStringList(key: String, options: PreferenceOptions): StringListResult? {
        val preferences = getPreferences(options)
        if (preferences.contains(key)) {
            val string = preferences.getString(key, "")!!
            // The marker-plus-! test must come first, because such a string also starts with the
            // plain marker. JSON_ENCODED returns the whole stored string; PLATFORM_ENCODED returns
            // no value and leaves decoding to getPlatformEncodedStringList. Any other string is
            // UNEXPECTED_STRING, and an absent key gives null.
            if (string.startsWith("VGhpcyBpcyB0aGUgcHJlZml4IGZvciBhIGxpc3Qu!")) {
                return StringListResult(string, StringListLookupResultType.JSON_ENCODED)
            }
            if (string.startsWith("VGhpcyBpcyB0aGUgcHJlZml4IGZvciBhIGxpc3Qu")) {
                return StringListResult(null, StringListLookupResultType.PLATFORM_ENCODED)
            }
            return StringListResult(null, StringListLookupResultType.UNEXPECTED_STRING)
        }
        return null
    }

    override fun getString(key: String, options: PreferenceOptions): String? {
        val preferences = getPreferences(options)
        // contains is checked so that an absent key gives null instead of the default; a
        // non-string value makes getString throw ClassCastException.
        if (preferences.contains(key)) {
            return preferences.getString(key, "")
        }
        return null
    }

    override fun setString(key: String, value: String, options: PreferenceOptions) {
        getPreferences(options).edit().putString(key, value).apply()
    }

    override fun setLong(key: String, value: Long, options: PreferenceOptions) {
        getPreferences(options).edit().putLong(key, value).apply()
    }

    override fun getBool(key: String, options: PreferenceOptions): Boolean? {
        val preferences = getPreferences(options)
        // The default true is never used, because contains was checked first.
        if (preferences.contains(key)) {
            return preferences.getBoolean(key, true)
        }
        return null
    }

    override fun getLong(key: String, options: PreferenceOptions): Long? {
        val preferences = getPreferences(options)
        if (preferences.contains(key)) {
            // 旧数据可能以 Int 保存
            val value: Long = try {
                preferences.getLong(key, 0L)
            } catch (_: ClassCastException) {
                preferences.getInt(key, 0).toLong()
            }
            return value
        }
        return null
    }

    override fun setDouble(key: String, value: Double, options: PreferenceOptions) {
        // Doubles are written as text behind their own marker, which getDouble decodes.
        getPreferences(options).edit().putString(key, "VGhpcyBpcyB0aGUgcHJlZml4IGZvciBEb3VibGUu$value").apply()
    }

    // ===== 事件通道 =====
    @Suppress("UNCHECKED_CAST")
    override fun onMessage(buffer: ByteBuffer, reply: BinaryReply) {
        // Event-channel protocol: state holds the current sink, store the stream handler and
        // context the channel. listen replaces any existing sink, cancelling the old stream first,
        // and replies success or an error envelope. cancel clears the sink and replies, or returns
        // an error when nothing is listening. Any other method gets a null reply.
        val activeSink = state as AtomicReference<EventSink?>
        val handler = store as StreamHandler
        val channel = context as EventChannel
        val name = channel.name
        val codec = channel.codec
        val method = codec.decodeMethodCall(buffer).method
        if (method == "listen") {
            val sink = EventSink(this)
            // getAndSet swaps atomically, so exactly one caller sees the old sink and cancels it.
            if (activeSink.getAndSet(sink) != null) {
                try {
                    handler.onCancel()
                } catch (e: RuntimeException) {
                    Log.e("EventChannel#$name", "Failed to close existing event stream", e)
                }
            }
            try {
                handler.onListen(sink)
                reply.reply(codec.encodeSuccessEnvelope(null))
            } catch (e: RuntimeException) {
                // A failed onListen clears the sink, so a later cancel reports that no stream is
                // active.
                activeSink.set(null)
                Log.e("EventChannel#$name", "Failed to open event stream", e)
                reply.reply(codec.encodeErrorEnvelope("error", e.message, null))
            }
        } else {
            if (method != "cancel") {
                reply.reply(null)
                return
            }
            if (activeSink.getAndSet(null) != null) {
                try {
                    handler.onCancel()
                    reply.reply(codec.encodeSuccessEnvelope(null))
                } catch (e: RuntimeException) {
                    Log.e("EventChannel#$name", "Failed to close event stream", e)
                    reply.reply(codec.encodeErrorEnvelope("error", e.message, null))
                }
            } else {
                reply.reply(codec.encodeErrorEnvelope("error", "No active stream to cancel", null))
            }
        }
    }

    /**
     * Wraps collector with state and context and passes it to the Flow held in store.
     */
    @Suppress("UNCHECKED_CAST")
    override suspend fun collect(collector: FlowCollector<Any?>) {
        (store as Flow<Any?>).collect(DistinctCollector(collector, state as (Any?) -> Any?, context as (Any?, Any?) -> Boolean))
    }

    // ===== 启动初始化 =====
    @Suppress("UNCHECKED_CAST")
    fun discoverAndInitialize(metadata: Bundle?) {
        // Metadata keys whose value equals the androidx_startup string name initializer classes;
        // only those assignable to Initializer are kept. All discovered components share one in-progress
        // set for cycle detection.
        val discovered = state as HashSet<Class<*>>
        val startup = (context as Context).getString(R.string.androidx_startup)
        if (metadata != null) {
            try {
                val initializing = HashSet<Class<*>>()
                for (key in metadata.keySet()) {
                    // getString with a null default gives null for non-string values, and null
                    // never equals the marker.
                    if (startup == metadata.getString(key, null)) {
                        val component = Class.forName(key)
                        if (Initializer::class.java.isAssignableFrom(component)) {
                            discovered.add(component)
                        }
                    }
                }
                // Because discovered persists in state, components found in earlier calls are
                // initialized again, and doInitialize returns their stored results.
                for (component in discovered) {
                    doInitialize(component, initializing)
                }
            } catch (e: ClassNotFoundException) {
                // A listed class that cannot be loaded aborts discovery, wrapped in StartupException.
                throw StartupException(e)
            }
        }
    }

    /**
     * state holds the FlutterJNI in this role, and the call is forwarded unchanged.
     */
    fun dispatchSemanticsAction(virtualViewId: Int, action: SemanticsAction) {
        (state as FlutterJNI).dispatchSemanticsAction(virtualViewId, action)
    }

    fun dispatchSemanticsActionWithArgs(virtualViewId: Int, action: SemanticsAction, args: Serializable) {
        (state as FlutterJNI).dispatchSemanticsAction(virtualViewId, action, args)
    }

    @Suppress("UNCHECKED_CAST")
    fun doInitialize(component: Class<*>, initializing: HashSet<Class<*>>): Any? {
        // The shared map of finished components, kept across calls in store.
        val initialized = store as HashMap<Class<*>, Any?>
        val tracing: Boolean
        // From 29 on, Tracing.isEnabled() decides. Earlier versions look up Trace.isTagEnabled by reflection
        // once and cache the field value and method in Compat; a failed lookup disables tracing.
        if (Build.VERSION.SDK_INT >= 29) {
            tracing = Tracing.isEnabled()
        } else {
            tracing = try {
                if (Compat.isTagEnabledMethod == null) {
                    Compat.traceTagApp = Trace::class.java.getField("TRACE_TAG_APP").getLong(null)
                    Compat.isTagEnabledMethod = Trace::class.java.getMethod("isTagEnabled", Long::class.javaPrimitiveType)
                }
                Compat.isTagEnabledMethod.invoke(null, Compat.traceTagApp) as Boolean
            } catch (e: Exception) {
                Compat.logReflectionFailure("isTagEnabled", e)
                false
            }
        }
        var result: Any? = null
        try {
            if (tracing) {
                // Compat shortens the section name, because trace section names have a length
                // limit.
                Trace.beginSection(Compat.truncateSectionName(component.simpleName))
            }
            // A component requested again while still in progress means a dependency loop: if A
            // depends on B and B on A, A is added, B starts and asks for A, and A is still in the
            // set.
            if (initializing.contains(component)) {
                throw IllegalStateException("Cannot initialize " + component.name + ". Cycle detected.")
            }
            if (!initialized.containsKey(component)) {
                initializing.add(component)
                try {
                    // Each initializer needs a no-arg constructor, and its dependencies run before
                    // its own create call.
                    val initializer = component.getDeclaredConstructor().newInstance() as Initializer
                    val dependencies = initializer.dependencies()
                    if (!dependencies.isEmpty()) {
                        for (dependency in dependencies as List<Class<*>>) {
                            // Dependencies already initialized are skipped; the rest recurse with
                            // the same in-progress set.
                            if (!initialized.containsKey(dependency)) {
                                doInitialize(dependency, initializing)
                            }
                        }
                    }
                    result = initializer.create(context as Context)
                    // Only on success is the component removed from the in-progress set and its
                    // result memoised; later requests return that result without running it again.
                    // Any failure is rethrown wrapped in StartupException.
                    initializing.remove(component)
                    initialized[component] = result
                } catch (e: Throwable) {
                    // Failures of nested dependencies, a detected cycle included, arrive here and
                    // are wrapped again, so one failure can be nested several StartupExceptions
                    // deep.
                    throw StartupException(e)
                }
            } else {
                result = initialized[component]
            }
        } finally {
            Trace.endSection()
        }
        return result
    }
}
