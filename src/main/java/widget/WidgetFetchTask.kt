/*
 * Fetches one text widget over HTTP, formats the JSON reply into a few lines, stores it through
 * host.saveCachedText, and posts a LabelUpdateTask to host.handler, or a DataErrorTask after any
 * exception. The mode field picks the branch. The ScreenMedia constructor sets mode 0, which loads
 * RSS titles or current weather, chosen by widgetType. The String constructor sets mode 1, which
 * loads exchange rates or prayer times, chosen by kind. Both branches take the same steps in
 * order: build and check the URL, connect, read, disconnect, parse, format, save, post.
 */
package widget

import android.content.SharedPreferences
import android.widget.TextView
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.Locale
import org.json.JSONObject

/**
 * The fields are slots shared by both modes, and key and payload change meaning with mode. A null
 * prefs makes the save throw, and that exception goes to the error path.
 */
class WidgetFetchTask(
    val mode: Int,
    val kind: String,
    val config: JSONObject,
    val host: WidgetRenderer,
    val prefs: SharedPreferences?,
    val key: String?,
    val timestamp: Long,
    val label: TextView,
    val payload: Any?,
    val onReady: () -> Unit,
    val onError: (String) -> Unit,
) : Runnable {
    /**
     * Mode 1. key is the prefs key for the saved text, and cachedText becomes payload and goes to the
     * label update.
     */
    constructor(
        kind: String,
        config: JSONObject,
        host: WidgetRenderer,
        prefs: SharedPreferences?,
        key: String,
        timestamp: Long,
        label: TextView,
        cachedText: String?,
        onReady: () -> Unit,
        onError: (String) -> Unit,
    ) : this(1, kind, config, host, prefs, key, timestamp, label, cachedText, onReady, onError)

    /**
     * Mode 0. payload is the screen item whose widgetType picks the source, and kind is the key
     * passed to saveCachedText.
     */
    constructor(
        payload: ScreenMedia,
        config: JSONObject,
        host: WidgetRenderer,
        prefs: SharedPreferences?,
        kind: String,
        timestamp: Long,
        label: TextView,
        cachedText: String?,
        onReady: () -> Unit,
        onError: (String) -> Unit,
    ) : this(0, kind, config, host, prefs, cachedText, timestamp, label, payload, onReady, onError)

    override fun run() {
        // Mode 0 loads an RSS or weather widget for a screen item, mode 1 loads prayer times or exchange rates.
        if (mode == 0) {
            // This local kind shadows the field: the payload's widgetType picks the source, and
            // this.kind is used only as the save key below.
            val kind = (payload as ScreenMedia).widgetType
            val handler = host.handler
            var connection: HttpURLConnection? = null
            try {
                val url = when {
                    // Any widgetType other than weather is treated as RSS, and a missing feed,
                    // read as an empty string, fails the HTTPS check.
                    kind != "weather" -> {
                        val feed = config.optString("feed")
                        require(feed.startsWith("https://")) { "RSS requires HTTPS" }
                        "https://displays.example/api/public/widgets/rss?url=" + URLEncoder.encode(
                            feed,
                            "UTF-8",
                        ) + "&limit=8"
                    }

                    else -> {
                        // Missing coordinates default to NaN, and abs(NaN) <= 90 is false, so
                        // require rejects them; lat 95 also fails, while lat -31.9 with lon 35.9
                        // passes.
                        val latitude = config.optDouble("lat", Double.NaN)
                        val longitude = config.optDouble("lon", Double.NaN)
                        require(kotlin.math.abs(latitude) <= 90.0 && kotlin.math.abs(longitude) <= 180.0) {
                            "weather coordinates missing"
                        }
                        // Only the exact value fahrenheit switches units; any other value, or
                        // none, asks for celsius.
                        val units = if (config.optString("units") == "fahrenheit") {
                            "fahrenheit"
                        } else {
                            "celsius"
                        }
                        "https://api.open-meteo.com/v1/forecast?latitude=" + latitude + "&longitude=" + longitude + "&current=temperature_2m,weather_code&temperature_unit=" + units
                    }
                }
                connection = URL(url).openConnection() as HttpURLConnection
                connection.connectTimeout = 8000
                connection.readTimeout = 8000
                check(connection.responseCode in 200..299) { "widget HTTP ${connection.responseCode}" }
                // The whole body is read and then cut to 100000 characters; a cut body that is no
                // longer valid JSON makes the parse throw.
                val response = connection.inputStream.bufferedReader().use { it.readText() }.take(100000)
                connection.disconnect()
                connection = null
                val result = JSONObject(response)
                val text = if (kind == "weather") {
                    val temperature = result.getJSONObject("current").getDouble("temperature_2m")
                    val suffix = if (config.optString("units") == "fahrenheit") "F" else "C"
                    // toInt truncates toward zero, so 21.7 shows as 21°C and -3.6 as -3°C.
                    config.optString("city").take(80) + "\n" + temperature.toInt() + "°" + suffix
                } else {
                    // At most the first 8 items are used. Entries that are not objects are
                    // skipped, a missing title gives an empty line, and the joined text is cut to
                    // 1200 characters.
                    val items = result.optJSONArray("items") ?: error("RSS empty")
                    (0 until minOf(items.length(), 8)).mapNotNull(items::optJSONObject).map { it.optString("title") }
                        .joinToString("\n").take(1200)
                }
                // Blank text, for example when every title is empty, goes to the error path
                // instead of being saved.
                check(!text.isBlank()) { "widget empty" }
                host.saveCachedText(prefs!!, this.kind, text, timestamp)
                // In this mode the field key holds the constructor's cachedText, and the flag
                // passed is 1.
                handler.post(LabelUpdateTask(host, timestamp, label, text, key, onReady, 1))
            } catch (error: Exception) {
                connection?.disconnect()
                handler.post(DataErrorTask(host, timestamp, key, onError, error, 1))
            }
            return
        }
        // In mode 1, payload holds the cached text given to the constructor, possibly null.
        val cachedText = payload as String?
        val handler = host.handler
        var connection: HttpURLConnection? = null
        try {
            val url = when (kind) {
                "currency" -> {
                    // Both values are uppercased before validation, so usd,eur passes. The base
                    // must be three letters and symbols one to ten three-letter codes joined by
                    // commas without spaces, so "USD, EUR" fails.
                    val base = config.optString("base", "JOD").uppercase(Locale.US)
                    val symbols = config.optString("symbols", "USD,EUR,GBP").uppercase(Locale.US)
                    require(base.matches(Regex("[A-Z]{3}")) && symbols.matches(Regex("[A-Z]{3}(,[A-Z]{3}){0,9}"))) {
                        "invalid currency list"
                    }
                    "https://api.frankfurter.dev/v1/latest?base=" + base + "&symbols=" + symbols
                }

                else -> {
                    val city = config.optString("city", "Amman").take(80)
                    val country = config.optString("country", "Jordan").take(80)
                    // The method is clamped to 0..12, so 15 becomes 12 and -1 becomes 0.
                    val method = config.optInt("method", 4).coerceIn(0, 12)
                    "https://api.aladhan.com/v1/timingsByCity?city=" + URLEncoder.encode(
                        city,
                        "UTF-8",
                    ) + "&country=" + URLEncoder.encode(country, "UTF-8") + "&method=" + method
                }
            }
            connection = URL(url).openConnection() as HttpURLConnection
            connection.connectTimeout = 8000
            connection.readTimeout = 8000
            check(connection.responseCode in 200..299) { "data HTTP" }
            val response = connection.inputStream.bufferedReader().use { it.readText() }.take(100000)
            connection.disconnect()
            connection = null
            val result = JSONObject(response)
            val text = if (kind == "currency") {
                val rates = result.optJSONObject("rates") ?: error("rates missing")
                val symbols = config.optString("symbols", "USD,EUR,GBP").uppercase(Locale.US)
                // Codes absent from rates or with a non-finite value are dropped; a rate of 1.41
                // prints as USD  1.4100.
                val lines = symbols.split(",").mapNotNull { symbol ->
                    rates.optDouble(symbol, Double.NaN).takeIf(Double::isFinite)
                        ?.let { symbol + "  " + String.format(Locale.US, "%.4f", it) }
                }
                // The header shows base as written in config, not uppercased. It also keeps the
                // text non-blank, so the blank check passes even with no rate lines.
                config.optString("base", "JOD") + " · أسعار الصرف\n" + lines.joinToString("\n")
            } else {
                val timings = result.optJSONObject("data")?.optJSONObject("timings")
                    ?: error("prayer data missing")
                // Timing keys in the reply, paired with Arabic labels; the output keeps this
                // order, and a missing timing leaves only its label.
                val spec = listOf(
                    "Fajr" to "الفجر",
                    "Sunrise" to "الشروق",
                    "Dhuhr" to "الظهر",
                    "Asr" to "العصر",
                    "Maghrib" to "المغرب",
                    "Isha" to "العشاء",
                )
                config.optString("city", "Amman") + " · مواقيت الصلاة\n" + spec.joinToString(
                    "\n",
                ) { (name, label) -> label + "  " + timings.optString(name) }
            }
            check(!text.isBlank()) { "data empty" }
            // The text is saved under key, while the label task receives cachedText.
            host.saveCachedText(prefs!!, key!!, text, timestamp)
            // Flag 0 here, against 1 in mode 0.
            handler.post(LabelUpdateTask(host, timestamp, label, text, cachedText, onReady, 0))
        } catch (error: Exception) {
            connection?.disconnect()
            // The error task also receives cachedText and the same flag as the success post.
            handler.post(DataErrorTask(host, timestamp, cachedText, onError, error, 0))
        }
    }
}
