/*
 * Downloads the image at url when run, caps the body at 16 MiB and decodes it to a bitmap. It
 * never touches the views itself: it posts an ImageLoadTask2 with the bitmap, views, config and
 * onReady to host.handler, or an ImageErrorTask with onError and the exception after any failure.
 */
package widget

import android.graphics.BitmapFactory
import android.widget.ImageView
import android.widget.TextView
import java.io.ByteArrayOutputStream
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

class SceneImageTask(
    val url: String,
    val host: WidgetRenderer,
    val imageView: ImageView,
    val onReady: () -> Unit,
    val textView: TextView,
    val config: JSONObject,
    val onError: (String) -> Unit,
) : Runnable {
    override fun run() {
        val handler = host.handler
        var connection: HttpURLConnection? = null
        try {
            connection = URL(url).openConnection() as HttpURLConnection
            connection.connectTimeout = 12_000
            connection.readTimeout = 20_000
            check(connection.responseCode in 200..299) { "scene HTTP" }
            val bytes = connection.inputStream.use { input ->
                val output = ByteArrayOutputStream()
                val buffer = ByteArray(8192)
                while (true) {
                    val read = input.read(buffer)
                    if (read < 0) break
                    // The cap is checked before each write, so the body may reach exactly 16 MiB;
                    // with 100 bytes of room left, a further 8192-byte read throws and the error
                    // task is posted.
                    check(output.size() + read <= 16 * 1024 * 1024) { "scene image too large" }
                    output.write(buffer, 0, read)
                }
                output.toByteArray()
            }
            connection.disconnect()
            // Cleared so the catch does not disconnect again if decoding fails afterwards.
            connection = null
            // decodeByteArray gives null for bytes it cannot decode, and that null is turned into
            // an exception for the error path.
            val bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size) ?: error("scene image decode")
            handler.post(
                ImageLoadTask2(
                    host,
                    imageView,
                    bitmap,
                    onReady,
                    textView,
                    config
                ),
            )
        } catch (error: Exception) {
            connection?.disconnect()
            handler.post(ImageErrorTask(host, onError, error, 0))
        }
    }
}
