/* Stand-in for Tauri's RustWebView (the host): the app's WebView, identified to the Rust core by its id. */
package tms.zipptork

import android.content.Context
import android.webkit.WebView

class RustWebView(context: Context) : WebView(context) {
    init {
        id = generateViewId()
        settings.javaScriptEnabled = true
    }
}
