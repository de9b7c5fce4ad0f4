/*
 * Loads and shows layer images through one Runnable whose mode picks the branch. Mode 1 downloads
 * a scene image, checks its size and bounds, decodes it downsampled, and posts a mode 2 task to
 * the overlay's handler. Modes 0 and 2 either set the bitmap and fire the ready callbacks, or
 * recycle the bitmap when the renderer or overlay is already gone. The untyped source, payload and
 * ready fields are cast back according to the mode.
 */
package widget

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.widget.ImageView
import android.widget.TextView
import java.io.ByteArrayOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.atomic.AtomicBoolean
import org.json.JSONObject

class ImageLoadTask2 private constructor(
    val mode: Int,
    val source: Any,
    val imageView: ImageView,
    val payload: Any,
    val layer: JSONObject,
    val ready: Any,
    val onReady: () -> Unit,
) : Runnable {
    constructor(
        source: WidgetRenderer,
        imageView: ImageView,
        payload: Bitmap,
        onReady: () -> Unit,
        text: TextView,
        layer: JSONObject,
    ) : this(0, source, imageView, payload, layer, text, onReady)

    constructor(
        source: String,
        zone: ScreenOverlay,
        imageView: ImageView,
        layer: JSONObject,
        ready: AtomicBoolean,
        onReady: () -> Unit,
    ) : this(1, source, imageView, zone, layer, ready, onReady)

    constructor(
        source: ScreenOverlay,
        imageView: ImageView,
        payload: Bitmap,
        layer: JSONObject,
        ready: AtomicBoolean,
        onReady: () -> Unit,
    ) : this(2, source, imageView, payload, layer, ready, onReady)

    override fun run() {
        when (mode) {
            0 -> {
                val renderer = source as WidgetRenderer
                val bitmap = payload as Bitmap
                val text = ready as TextView
                // A released renderer never shows the bitmap, so it is recycled here to free its
                // pixels at once.
                if (renderer.released) {
                    bitmap.recycle()
                } else {
                    imageView.setImageBitmap(bitmap)
                    onReady()
                    WidgetRenderer.animateText(text, layer)
                }
            }

            1 -> {
                val url = source as String
                val zone = payload as ScreenOverlay
                try {
                    val connection = URL(url).openConnection() as HttpURLConnection
                    val bytes = try {
                        connection.connectTimeout = 10_000
                        connection.readTimeout = 20_000
                        val status = connection.responseCode
                        // Any status outside 2xx aborts through error(), which throws
                        // IllegalStateException into the outer catch, while the finally block
                        // still disconnects.
                        if (status !in 200..299) error("scene image HTTP")
                        connection.inputStream.use { stream ->
                            val output = ByteArrayOutputStream()
                            val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
                            while (true) {
                                val read = stream.read(buffer)
                                if (read < 0) break
                                // The cap is checked before each write, so the buffer never grows
                                // past 16,777,216 bytes; the later size check repeats the test on
                                // the finished array.
                                if (output.size() + read > 16_777_216) {
                                    error("scene image too large")
                                }
                                output.write(buffer, 0, read)
                            }
                            output.toByteArray()
                        }
                    } finally {
                        connection.disconnect()
                    }
                    if (bytes.size > 16_777_216) error("scene image too large")
                    val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
                    // With inJustDecodeBounds set, only the dimensions are read, and non-positive
                    // sizes mean the bytes could not be read as an image.
                    BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
                    if (bounds.outWidth <= 0 || bounds.outHeight <= 0) error("scene image bounds")
                    // Division rounds up. A 5000 px longer side gives 5000 and 2500, both over
                    // 2400, then 1250, so sampleSize becomes 4. A 4801 px side also gives 4, since
                    // ceil(4801/2) is 2401.
                    val maxSide = maxOf(bounds.outWidth, bounds.outHeight).toLong()
                    var sampleSize = 1
                    // Downsample by powers of two until the longer side fits 2400 px.
                    while ((maxSide + sampleSize - 1L) / sampleSize > 2400L) sampleSize *= 2
                    // Checked after the download but before the full decode, so a destroyed
                    // overlay skips the costly step and nothing is posted.
                    if (zone.destroyed) return
                    val decodeOptions = BitmapFactory.Options().apply { inSampleSize = sampleSize }
                    val bitmap = try {
                        BitmapFactory.decodeByteArray(bytes, 0, bytes.size, decodeOptions)
                    } catch (_: OutOfMemoryError) {
                        error("scene image memory budget")
                    } ?: error("scene image decode")
                    // The decoded bitmap is handed to the overlay's handler inside a mode 2 task,
                    // so the view is set from that handler's thread.
                    zone.handler.post(
                        ImageLoadTask2(
                            source = zone,
                            imageView = imageView,
                            payload = bitmap,
                            layer = layer,
                            ready = ready as AtomicBoolean,
                            onReady = onReady,
                        )
                    )
                } catch (error: Exception) {
                    // Only the exception's class name is logged, and no task is posted, so onReady
                    // is not called on this path.
                    PlayerSync.logger.appendLog(
                        zone.context,
                        "error",
                        "scene image " + error.javaClass.simpleName,
                    )
                }
            }

            else -> {
                val overlay = source as ScreenOverlay
                val bitmap = payload as Bitmap
                if (overlay.destroyed) {
                    bitmap.recycle()
                } else {
                    imageView.setImageBitmap(bitmap)
                    // optString yields an empty string when the layer has no animation field.
                    val animation = layer.optString("animation")
                    ScreenOverlay.animateTransition(imageView, animation)
                    ScreenOverlay.runOnce(overlay, ready as AtomicBoolean, onReady)
                }
            }
        }
    }
}
