/*
 * Stand-in for the Tauri host's start (the host, not rebuilt): starts MainActivity under
 * Robolectric, as Android would, and dispatches each line of standard input to a plug-in command
 * as the web page would ("PLUGIN COMMAND {json}"), printing each answer, until the end or a line
 * "exit". The user's permission answers are "allow", the WebView version comes from the setting tms.webview.version, and the
 * host lines "camera PATH" (the image the camera sees), "notify HEX" (bytes the BLE sensor sends)
 * and "wait MS" (let time pass) drive the device stand-ins. In arguments, the page's clock call
 * TmsPerfClock.elapsedRealtimeNanos() is replaced by its answer, read from the WebView's bridge.
 */
package app.tauri.host

import android.Manifest
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.os.Looper
import android.view.ViewGroup
import android.webkit.WebView
import app.tauri.barcodescanner.CameraFrames
import java.time.Duration
import kotlin.system.exitProcess
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowWebView
import tms.zipptork.MainActivity
import tms.zipptork.diagnostics.PerfClockBridge

@RunWith(RobolectricTestRunner::class)
class TauriHost {
    @Test
    fun run() {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(
            Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.BLUETOOTH_SCAN,
            Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CAMERA
        )
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true)
        ShadowWebView.setCurrentWebViewPackage(PackageInfo().apply {
            packageName = "com.google.android.webview"
            versionName = System.getProperty("tms.webview.version", "120.0.6099.43").ifBlank { null }
        })
        SensorDevice.install(app)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val looper = shadowOf(Looper.getMainLooper())
        looper.idle()
        generateSequence(::readLine).map { it.trim() }.takeWhile { it != "exit" }.filter { it.isNotEmpty() && !it.startsWith("#") }.forEach { line ->
            val parts = line.split(Regex("\\s+"), 3)
            println("> $line")
            when (parts[0]) {
                "camera" -> CameraFrames.imagePath = parts.getOrNull(1)
                "notify" -> SensorDevice.notify(parts.getOrElse(1) { "" }.chunked(2).map { it.toInt(16).toByte() }.toByteArray())
                "wait" -> looper.idleFor(Duration.ofMillis(parts.getOrNull(1)?.toLongOrNull() ?: 0L))
                else -> {
                    val webView = activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as WebView
                    val clock = shadowOf(webView).getJavascriptInterface("TmsPerfClock") as? PerfClockBridge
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
                    if (invoke.answer == null) println("pending ${invoke.a}")
                }
            }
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
