/*
 * Queries a local HTTP endpoint on the loopback address at port 3535, authenticating with a bearer
 * token kept in private shared preferences. saveToken stores the token and clears verified.
 * isProDvxDevice then checks the manufacturer, calls getDeviceInfo through fetchJson and records
 * the outcome in verified.
 */
package widget

import android.content.Context
import android.os.Build
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

class ProDvxClient(private val context: Context) {
    @JvmField val prefs = context.getSharedPreferences("lanleto_prodvx", Context.MODE_PRIVATE)
    @JvmField @Volatile var verified = false

    fun saveToken(value: String) {
        // This throws IllegalArgumentException for tokens outside 16 to 1024 characters or
        // containing line breaks, since the token is placed in the Authorization header.
        require(value.length in 16..1024 && '\n' !in value && '\r' !in value)
        prefs.edit().putString("token", value.trim()).apply()
        verified = false
    }

    fun hasToken(): Boolean = !prefs.getString("token", null).isNullOrBlank()

    fun isProDvxDevice(): Boolean {
        if (!hasToken() || !Build.MANUFACTURER.contains("prodvx", ignoreCase = true)) {
            verified = false
            return false
        }
        verified = try {
            val json = fetchJson("getDeviceInfo")
            json.optString("status").equals("success", ignoreCase = true) &&
                json.optString("deviceManufacturer").contains("prodvx", ignoreCase = true)
        } catch (e: Exception) {
            // Any failure, such as a timeout, a non-2xx status or unparsable JSON, yields false
            // rather than propagating.
            false
        }
        return verified
    }

    fun fetchJson(command: String): JSONObject {
        val token = prefs.getString("token", null) ?: error("ProDVX token missing")
        val conn = URL("http://127.0.0.1:3535/v1/$command").openConnection() as HttpURLConnection
        try {
            conn.requestMethod = "GET"
            conn.setRequestProperty("Authorization", "Bearer $token")
            conn.connectTimeout = 2000
            conn.readTimeout = 3000
            // A non-2xx code throws IllegalStateException naming the code. The disconnect in
            // finally still runs on every path.
            check(conn.responseCode in 200..299) { "ProDVX HTTP ${conn.responseCode}" }
            val body = conn.inputStream.bufferedReader()
                .use { it.readText().take(20000) }
            return JSONObject(body)
        } finally {
            conn.disconnect()
        }
    }
}
