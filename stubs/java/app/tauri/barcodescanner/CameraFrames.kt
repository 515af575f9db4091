/*
 * Stand-in for the camera (a device, not rebuilt): the camera "sees" the image file named by the
 * setting tms.camera.image (or imagePath), and each frame is its luminance plane, as a camera's
 * Y plane would give it. No image gives no frame.
 */
package app.tauri.barcodescanner

import java.io.File
import javax.imageio.ImageIO

object CameraFrames {
    @JvmStatic
    var imagePath: String? = System.getProperty("tms.camera.image")

    class Frame(val width: Int, val height: Int, val luminance: ByteArray)

    class Camera(val direction: String) {
        private var open = true

        fun nextFrame(): Frame? {
            val path = imagePath ?: return null
            if (!open) return null
            val image = ImageIO.read(File(path)) ?: return null
            val luminance = ByteArray(image.width * image.height)
            for (y in 0 until image.height) for (x in 0 until image.width) {
                val rgb = image.getRGB(x, y)
                luminance[y * image.width + x] =
                    (((rgb shr 16 and 0xff) * 299 + (rgb shr 8 and 0xff) * 587 + (rgb and 0xff) * 114) / 1000).toByte()
            }
            return Frame(image.width, image.height, luminance)
        }

        fun close() {
            open = false
        }
    }

    @JvmStatic
    fun open(direction: String): Camera = Camera(direction)
}
