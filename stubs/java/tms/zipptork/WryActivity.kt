/*
 * Stand-in for Tauri's generated WryActivity (the host, not rebuilt): creates the RustWebView with
 * the app's RustWebChromeClient, calls onWebViewCreated, loads the plug-ins and runs their commands.
 * It also routes permission requests and activity results back to the callers that asked for them.
 */
package tms.zipptork

import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResult
import app.tauri.annotation.Command
import app.tauri.barcodescanner.BarcodeScannerPlugin
import app.tauri.plugin.Invoke
import app.tauri.plugin.Plugin
import tms.zipptork.usb.TmsUsbPlugin

/**
 * In Tauri, plug-in commands reach a plug-in from the Rust side through its plug-in manager, not
 * through an invoke method on the activity as in this stub.
 */
abstract class WryActivity : ComponentActivity() {
    private val resultCallbacks = HashMap<Int, (ActivityResult?) -> Unit>()
    private val permissionCallbacks = HashMap<Int, (Map<String, Boolean>) -> Unit>()
    private var nextRequestCode = 1
    val plugins = LinkedHashMap<String, Plugin>()

    open fun onWebViewCreated(webView: RustWebView) {}

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val webView = RustWebView(this)
        webView.webChromeClient = RustWebChromeClient(this, "main")
        setContentView(webView)
        onWebViewCreated(webView)
        plugins["tms"] = TmsUsbPlugin(this)
        plugins["barcode-scanner"] = BarcodeScannerPlugin(this)
    }

    /** Runs a plug-in @Command with JSON arguments, as the web page's invoke would. */
    fun invoke(plugin: String, command: String, args: String): Invoke {
        val invoke = Invoke("$plugin|$command", args)
        val target = plugins[plugin]
        val method = target?.javaClass?.methods?.firstOrNull {
            it.name == command && it.isAnnotationPresent(Command::class.java)
        }
        if (method == null) {
            invoke.reject("command $plugin.$command not found", null)
        } else {
            try {
                method.invoke(target, invoke)
            } catch (exception: java.lang.reflect.InvocationTargetException) {
                invoke.reject(exception.cause.toString(), null)
            }
        }
        return invoke
    }

    fun launchForResult(intent: Intent, callback: (ActivityResult?) -> Unit) {
        val code = nextRequestCode++
        resultCallbacks[code] = callback
        startActivityForResult(intent, code)
    }

    fun requestPermissionsForResult(permissions: Array<String>, callback: (Map<String, Boolean>) -> Unit) {
        val code = nextRequestCode++
        permissionCallbacks[code] = callback
        requestPermissions(permissions, code)
    }

    @Deprecated("Results come back through the callbacks given above.")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        val callback = resultCallbacks.remove(requestCode)
        if (callback == null) super.onActivityResult(requestCode, resultCode, data) else callback(ActivityResult(resultCode, data))
    }

    @Deprecated("Results come back through the callbacks given above.")
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        val callback = permissionCallbacks.remove(requestCode)
        if (callback == null) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        } else {
            callback(permissions.indices.associate { permissions[it] to (grantResults[it] == PackageManager.PERMISSION_GRANTED) })
        }
    }

    companion object {
        init {
            System.loadLibrary("tms_rust_core")
        }
    }
}
