/*
 * Stand-in for the Tauri host's start (the host, not rebuilt): starts MainActivity under
 * Robolectric, as Android would, and dispatches each line of standard input to a plug-in command
 * as the web page would ("PLUGIN COMMAND {json}"), printing each answer, until the end or a line
 * "exit". The user's permission answers are "allow", the WebView version comes from the setting
 * tms.webview.version, and the host lines "camera PATH" (the image the camera sees), "notify HEX"
 * (bytes the BLE sensor sends), "modbus-client HOST:PORT HEX" (a Modbus TCP client sends a frame)
 * and "wait MS" (let time pass) drive the device stand-ins; "pick PATH" is the user picking that
 * document in the open picker ("pick" alone cancels it); "page title|confirm|permission VALUE"
 * is the web page asking the WebView's chrome client; "process-exit PID REASON DESCRIPTION" is
 * Android recording an earlier process's end. In arguments, the page's clock call
 * TmsPerfClock.elapsedRealtimeNanos() is replaced by its answer, read from the WebView's bridge.
 */
package app.tauri.host

import android.Manifest
import android.app.Activity
import android.app.ActivityManager
import android.app.AlertDialog
import android.app.Service
import android.content.ContentProvider
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Looper
import android.view.ViewGroup
import android.webkit.JsResult
import android.webkit.PermissionRequest
import android.webkit.WebView
import app.tauri.barcodescanner.CameraFrames
import java.io.DataInputStream
import java.io.File
import java.net.Socket
import java.time.Duration
import kotlin.concurrent.thread
import kotlin.system.exitProcess
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowActivityManager
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowWebView
import tms.zipptork.MainActivity
import tms.zipptork.diagnostics.PerfClockBridge
import unnamed.ByteStrings

@RunWith(RobolectricTestRunner::class)
class TauriHost {
    @Test
    @Suppress("UNCHECKED_CAST")
    fun run() {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(
            Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.BLUETOOTH_SCAN,
            Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CAMERA
        )
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true)
        // A blank version means no WebView package at all.
        ShadowWebView.setCurrentWebViewPackage(System.getProperty("tms.webview.version", "120.0.6099.43").ifBlank { null }?.let {
            PackageInfo().apply { packageName = "com.google.android.webview"; versionName = it }
        })
        SensorDevice.install(app)
        // As at process start, Android creates the content providers the manifest declares.
        app.packageManager.getPackageInfo(app.packageName, PackageManager.GET_PROVIDERS).providers.orEmpty().forEach {
            Robolectric.buildContentProvider(Class.forName(it.name) as Class<ContentProvider>).create(it)
        }
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val looper = shadowOf(Looper.getMainLooper())
        looper.idle()
        println("bridges " + listOf("TmsPerfClock", "TmsSystemUi").filter { shadowOf(webView(activity)).getJavascriptInterface(it) != null })
        (ShadowDialog.getLatestDialog() as? AlertDialog)?.let {
            println("dialog ${shadowOf(it).title} | ${shadowOf(it).message} | ${it.getButton(AlertDialog.BUTTON_POSITIVE).text}")
        }
        generateSequence(::readLine).map { it.trim() }.takeWhile { it != "exit" }.filter { it.isNotEmpty() && !it.startsWith("#") }.forEach { line ->
            val parts = line.split(Regex("\\s+"), 3)
            println("> $line")
            when (parts[0]) {
                "camera" -> CameraFrames.imagePath = parts.getOrNull(1)
                "notify" -> SensorDevice.notify(hexBytes(parts.getOrElse(1) { "" }))
                "wait" -> (parts.getOrNull(1)?.toLongOrNull() ?: 0L).let { Thread.sleep(it); looper.idleFor(Duration.ofMillis(it)) }
                "modbus-client" -> modbusClient(parts.getOrElse(1) { "" }, parts.getOrElse(2) { "" })
                "pick" -> shadowOf(activity).nextStartedActivityForResult?.let { started ->
                    val path = parts.getOrNull(1)
                    val data = path?.let { Intent().setData(Uri.fromFile(File(it).absoluteFile)) }
                    shadowOf(activity).receiveResult(started.intent, if (data == null) Activity.RESULT_CANCELED else Activity.RESULT_OK, data)
                } ?: println("no picker open")
                "page" -> page(activity, parts.getOrElse(1) { "" }, parts.getOrElse(2) { "" })
                "process-exit" -> processExit(line.split(Regex("\\s+"), 4))
                else -> {
                    val clock = shadowOf(webView(activity)).getJavascriptInterface("TmsPerfClock") as? PerfClockBridge
                    val args = parts.getOrElse(2) { "{}" }
                        .replace("TmsPerfClock.elapsedRealtimeNanos()", clock?.elapsedRealtimeNanos() ?: "0")
                    val invoke = activity.invoke(parts[0], parts.getOrElse(1) { "" }, args)
                    // Answers that come later (a scan, a device's reply) get up to two seconds.
                    for (step in 0 until 40) {
                        looper.idle()
                        if (invoke.answer != null) break
                        looper.idleFor(Duration.ofMillis(50))
                        Thread.sleep(10)
                    }
                    if (invoke.answer == null) println("pending ${invoke.id}")
                    runServices()
                }
            }
        }
    }

    private fun webView(activity: MainActivity) = activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as WebView

    /** What the page asks of the WebView's chrome client: a title, a confirm() the user answers OK, a permission. */
    private fun page(activity: MainActivity, call: String, value: String) {
        val webView = webView(activity)
        val client = shadowOf(webView).webChromeClient ?: return
        when (call) {
            "title" -> client.onReceivedTitle(webView, value)
            "confirm" -> {
                val result = JsResult { println("confirm ${it.result}") }
                client.onJsConfirm(webView, "tauri://localhost", value, result)
                (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
                shadowOf(Looper.getMainLooper()).idle()
            }
            "permission" -> client.onPermissionRequest(object : PermissionRequest() {
                override fun getOrigin(): Uri = Uri.parse("tauri://localhost")
                override fun getResources() = arrayOf(value)
                override fun grant(resources: Array<String>) = println("grant ${resources.joinToString()}")
                override fun deny() = println("deny $value")
            })
        }
        // The user allows what Android asks.
        val asked = shadowOf(activity).lastRequestedPermission ?: return
        if (asked.requestCode == answeredRequest) return
        answeredRequest = asked.requestCode
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, IntArray(asked.requestedPermissions.size))
    }

    /** Android recording the end of an earlier process of the app: "process-exit PID REASON DESCRIPTION". */
    private fun processExit(parts: List<String>) {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app.getSystemService(ActivityManager::class.java)).addApplicationExitInfo(
            ShadowActivityManager.ApplicationExitInfoBuilder.newBuilder().setProcessName(app.packageName)
                .setPid(parts[1].toInt()).setReason(parts[2].toInt()).setDescription(parts.getOrNull(3))
                .setTimestamp(System.currentTimeMillis()).build()
        )
    }

    private var answeredRequest = -1
    private val services = HashMap<String, ServiceController<Service>>()

    /** Android's part: runs the services the app starts and destroys those it stops. */
    @Suppress("UNCHECKED_CAST")
    private fun runServices() {
        val app = shadowOf(RuntimeEnvironment.getApplication())
        generateSequence { app.nextStartedService }.forEach { intent ->
            val name = intent.component!!.className
            services.getOrPut(name) {
                Robolectric.buildService(javaClass.classLoader.loadClass(name) as Class<Service>, intent).create()
            }.startCommand(0, 1)
            println("service started $name")
        }
        generateSequence { app.nextStoppedService }.forEach { intent ->
            services.remove(intent.component!!.className)?.destroy()?.let { println("service stopped ${intent.component!!.className}") }
        }
    }

    private fun hexBytes(hex: String) = hex.chunked(2).map { it.toInt(16).toByte() }.toByteArray()

    /** A Modbus TCP client (outside the app) sends one request frame and prints the reply when it comes. */
    private fun modbusClient(address: String, hex: String) {
        val request = hexBytes(hex)
        thread(isDaemon = true) {
            runCatching {
                Socket(address.substringBefore(':'), address.substringAfter(':').toInt()).use { socket ->
                    socket.getOutputStream().write(request)
                    val input = DataInputStream(socket.getInputStream())
                    val header = ByteArray(6).also { input.readFully(it) }
                    val body = ByteArray((header[4].toInt() and 0xff shl 8) or (header[5].toInt() and 0xff)).also { input.readFully(it) }
                    println("modbus reply " + ByteStrings.toHex(header + body))
                }
            }.onFailure { println("modbus client failed: $it") }
        }
    }

    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            val result = JUnitCore().run(TauriHost::class.java)
            result.failures.forEach { println(it.trace) }
            exitProcess(if (result.wasSuccessful()) 0 else 1)
        }
    }
}
