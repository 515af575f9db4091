/*
 * Hosts the Tauri WebView. On creation it goes edge to edge, keeps small screens in landscape, and
 * takes over the shared ExportSession binding, failing any export an earlier instance left
 * pending. onWebViewCreated reads the installed WebView major version and decides whether native
 * code or the WebView handles insets. It then installs the TmsPerfClock and TmsSystemUi bridges
 * and posts a focus runnable. A version below 107 gets a disabled, hidden WebView and a dialog
 * that closes the app.
 */
package tms.zipptork

import android.app.AlertDialog
import android.content.DialogInterface
import android.content.pm.ActivityInfo
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import androidx.core.view.ViewCompat
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.webkit.WebViewCompat
import tms.zipptork.bt.R
import tms.zipptork.diagnostics.PerfClockBridge
import tms.zipptork.usb.NativeIngress
import unnamed.ExportSession
import unnamed.WebViewFocusRunnable

class MainActivity : TauriActivity() {
    /**
     * Set by the update dialog's button so finish() runs only on the first click; volatile so any
     * thread sees the write.
     */
    @Volatile
    private var finishRequested = false
    private var webView: RustWebView? = null
    internal var insetsRootView: View? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        applyEdgeToEdge(window)
        // Lock phone-sized screens to landscape.
        if (resources.configuration.smallestScreenWidthDp < 600) {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
        }
        ProcessLifecycleOwner.get().lifecycle.addObserver(TmsMeasurementLifecycleObserver)
        super.onCreate(savedInstanceState)
        ExportSession.activity = this
        // This instance registers itself before checking the binding, so a pending export left
        // behind by an earlier instance gets one failure callback instead of waiting forever.
        val binding = ExportSession.binding
        // A pending export bound to another activity instance is reported as destroyed.
        if (binding.activity !== this) {
            val pending = binding.pending
            binding.activity = this
            binding.pending = null
            if (pending != null) {
                pending.callback("EXPORT_ACTIVITY_DESTROYED")
            }
        }
    }

    override fun onDestroy() {
        insetsRootView?.let { ViewCompat.setOnApplyWindowInsetsListener(it, null) }
        insetsRootView = null
        webView = null
        // The identity checks protect a newer instance: if it was created before this one is
        // destroyed, ExportSession already points at it and nothing is cleared or failed here.
        if (ExportSession.activity === this) {
            ExportSession.activity = null
            val binding = ExportSession.binding
            if (binding.activity === this) {
                val pending = binding.pending
                binding.activity = null
                binding.pending = null
                if (pending != null) {
                    pending.callback("EXPORT_ACTIVITY_DESTROYED")
                }
            }
        }
        super.onDestroy()
    }

    override fun onResume() {
        super.onResume()
        // Report the resume to the native side.
        NativeIngress.nativeAppLifecycleChanged(true)
    }

    override fun onWebViewCreated(webView: RustWebView) {
        val versionName = WebViewCompat.getCurrentWebViewPackage(this)?.versionName
        // Takes the major version from the version name, e.g. "120.0.6099.43" gives 120; a missing
        // package or a prefix that is not a number gives 0, which leads to the update dialog.
        val chromeMajor = versionName?.substringBefore('.')?.toIntOrNull() ?: 0
        // Oldest supported WebView major version is 107.
        if (chromeMajor >= 107) {
            val sdkInt = Build.VERSION.SDK_INT
            // Choose who handles window insets from the WebView version and SDK level.
            val insetsHandling =
                when {
                    // Worked cases: major 120 on any SDK, or 140 on SDK 29, gives
                    // NATIVE_SAFE_AREA_AND_IME; 140 on SDK 33 gives NATIVE_SAFE_AREA; 150 on SDK
                    // 33 gives WEBVIEW.
                    chromeMajor < 139 || sdkInt < Build.VERSION_CODES.R -> WebViewCompatibility.InsetsHandling.NATIVE_SAFE_AREA_AND_IME
                    chromeMajor < 144 -> WebViewCompatibility.InsetsHandling.NATIVE_SAFE_AREA
                    else -> WebViewCompatibility.InsetsHandling.WEBVIEW
                }
            webView.addJavascriptInterface(PerfClockBridge(), "TmsPerfClock")
            // The second argument is true whenever native code, not the WebView, handles insets.
            webView.addJavascriptInterface(
                TmsSystemUiBridge(this, insetsHandling != WebViewCompatibility.InsetsHandling.WEBVIEW),
                "TmsSystemUi",
            )
            insetsRootView?.let { ViewCompat.setOnApplyWindowInsetsListener(it, null) }
            insetsRootView = null
            this.webView = webView
            if (insetsHandling == WebViewCompatibility.InsetsHandling.NATIVE_SAFE_AREA_AND_IME) {
                val softInputAdjust = if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                    WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
                } else {
                    WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING
                }
                // Only the adjust bits are replaced, so state bits already in the mode survive;
                // below SDK 30 the window resizes for the keyboard, from 30 on it is left as is.
                window.setSoftInputMode(
                    (
                        window.attributes.softInputMode
                            and WindowManager.LayoutParams.SOFT_INPUT_MASK_ADJUST.inv()
                        ) or softInputAdjust,
                )
            }
            webView.isFocusableInTouchMode = true
            // Posted so it runs from the WebView's queue after this callback returns; only the
            // NATIVE_SAFE_AREA_AND_IME case asks it to install an insets listener.
            webView.post(
                WebViewFocusRunnable(
                    this,
                    webView,
                    insetsHandling,
                    installInsetsListener = insetsHandling == WebViewCompatibility.InsetsHandling.NATIVE_SAFE_AREA_AND_IME,
                ),
            )
            return
        }

        // The WebView is too old or its version unknown, so script is turned off, loading stops
        // and the view is hidden before the dialog is built.
        webView.settings.javaScriptEnabled = false
        webView.stopLoading()
        webView.visibility = View.GONE
        val installedVersion = versionName ?: getString(R.string.webview_version_unknown)

        val builder = AlertDialog.Builder(this)
        builder.setTitle(R.string.webview_update_required_title)
        // The message is formatted with the minimum major 107, the installed version name (or the
        // unknown-version string) and the app name.
        builder.setMessage(
            getString(
                R.string.webview_update_required_message,
                107,
                installedVersion,
                getString(R.string.app_name),
            ),
        )
        builder.setCancelable(false)
        builder.setPositiveButton(
            R.string.webview_close_app,
            DialogInterface.OnClickListener { _, _ ->
                if (!finishRequested) {
                    finishRequested = true
                    finish()
                }
            },
        )
        builder.create().show()
    }
}
