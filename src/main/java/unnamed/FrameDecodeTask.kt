/*
 * Runs a started scan on the UI thread: every frame the camera gives is decoded with the accepted
 * formats (all when none are given) until a barcode is read, which answers the pending scan with
 * its content and format and ends the session, or until the session ends another way.
 */
package unnamed

import android.app.Activity
import android.os.Handler
import android.os.Looper
import app.tauri.barcodescanner.BarcodeScannerPlugin
import com.google.zxing.BarcodeFormat
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.MultiFormatReader
import com.google.zxing.NotFoundException
import com.google.zxing.PlanarYUVLuminanceSource
import com.google.zxing.common.HybridBinarizer

class FrameDecodeTask(
    private val activity: Activity,
    private val plugin: BarcodeScannerPlugin,
    private val formats: List<Int>,
    kind: Byte
) : Runnable {
    private val handler = Handler(Looper.getMainLooper())
    private val session = plugin.sessionId
    private val reader = MultiFormatReader().apply {
        val accepted = formats.map { BarcodeFormat.entries[it] }
        setHints(if (accepted.isEmpty()) mapOf(DecodeHintType.TRY_HARDER to true)
        else mapOf(DecodeHintType.POSSIBLE_FORMATS to accepted, DecodeHintType.TRY_HARDER to true))
    }

    override fun run() {
        if (plugin.sessionId != session || !plugin.session.busy || activity.isDestroyed) return
        val frame = plugin.camera?.nextFrame()
        if (frame != null) {
            val result = try {
                val source = PlanarYUVLuminanceSource(
                    frame.luminance, frame.width, frame.height, 0, 0, frame.width, frame.height, false
                )
                reader.decodeWithState(BinaryBitmap(HybridBinarizer(source)))
            } catch (_: NotFoundException) {
                null
            } finally {
                reader.reset()
            }
            if (result != null) {
                plugin.pendingInvoke?.resolve(mapOf("content" to result.text, "format" to result.barcodeFormat.name))
                plugin.endSession(session)
                return
            }
        }
        handler.postDelayed(this, FRAME_INTERVAL_MS)
    }

    companion object {
        const val FRAME_INTERVAL_MS = 100L
    }
}
