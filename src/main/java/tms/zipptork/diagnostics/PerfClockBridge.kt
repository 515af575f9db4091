/*
 * The page's clock: the monotonic elapsed-realtime nanoseconds that BLE confirmed writes compare
 * their requestedAtNs against, as a decimal string so that no precision is lost in JavaScript.
 */
package tms.zipptork.diagnostics

import android.os.SystemClock
import android.webkit.JavascriptInterface

class PerfClockBridge {
    @JavascriptInterface
    fun elapsedRealtimeNanos(): String = SystemClock.elapsedRealtimeNanos().toString()
}
