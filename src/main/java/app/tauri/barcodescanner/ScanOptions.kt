/* The scan command's options: camera direction, windowed preview and the accepted formats. */
package app.tauri.barcodescanner

import app.tauri.annotation.InvokeArg

@InvokeArg
class ScanOptions {
    var cameraDirection: String? = null
    var windowed: Boolean = false
    var formats: Array<String>? = null
}
