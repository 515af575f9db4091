/* Stand-in for Tauri's Logger (the host): writes the given tag to the Android log. */
package tms.zipptork

import android.util.Log

object Logger {
    fun log(tag: String) {
        Log.d("Tauri/$tag", tag)
    }
}
