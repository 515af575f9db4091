/*
 * MainActivity's WebView helpers: the insets handling it picks from the WebView version, the
 * edge-to-edge window, the process lifecycle observer and the TmsSystemUi page bridge.
 */
package tms.zipptork

import android.app.Activity
import android.graphics.Color
import android.view.Window
import android.webkit.JavascriptInterface
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import tms.zipptork.usb.NativeIngress

object WebViewCompatibility {
    /** Who handles window insets: native code for the safe area and the keyboard, for the safe area only, or the WebView. */
    enum class InsetsHandling { NATIVE_SAFE_AREA_AND_IME, NATIVE_SAFE_AREA, WEBVIEW }
}

/** Draws the content behind transparent system bars. */
@Suppress("DEPRECATION")
fun applyEdgeToEdge(window: Window) {
    WindowCompat.setDecorFitsSystemWindows(window, false)
    window.statusBarColor = Color.TRANSPARENT
    window.navigationBarColor = Color.TRANSPARENT
}

/** Reports the process entering and leaving the foreground to native code. */
object TmsMeasurementLifecycleObserver : DefaultLifecycleObserver {
    override fun onStart(owner: LifecycleOwner) {
        runCatching { NativeIngress.nativeAppLifecycleChanged(true) }
    }

    override fun onStop(owner: LifecycleOwner) {
        runCatching { NativeIngress.nativeAppLifecycleChanged(false) }
    }
}

/** Tells the page whether native code handles the insets, and the safe area in CSS pixels. */
class TmsSystemUiBridge(private val activity: Activity, private val nativeInsets: Boolean) {
    @JavascriptInterface
    fun nativeInsets(): Boolean = nativeInsets

    @JavascriptInterface
    fun safeAreaInsets(): String {
        val root = activity.window.decorView
        val insets = ViewCompat.getRootWindowInsets(root)
            ?.getInsets(WindowInsetsCompat.Type.systemBars() or WindowInsetsCompat.Type.displayCutout())
        val density = activity.resources.displayMetrics.density
        fun css(px: Int?) = ((px ?: 0) / density).toInt()
        return "{\"top\":${css(insets?.top)},\"right\":${css(insets?.right)},\"bottom\":${css(insets?.bottom)},\"left\":${css(insets?.left)}}"
    }
}
