/*
 * The device's client of the signage server (https://displays.example), JSON over HTTPS. Every
 * call blocks, so callers run it off the UI thread. A status outside 2xx throws
 * DeviceApiException(status, body). The token that registration hands out is kept in the private
 * preferences "lanleto_android_device", beside the device id and the device secret that
 * OfflineProgramStore checks the offline program with.
 *
 * Paths (all under /api/device, Bearer token except register):
 *   POST register                       -> {token, device_id, device_secret, paired, pairing_code}
 *   GET  pairing                        -> {paired, pairing_code}
 *   GET  content                        -> {paired, company_id, licensed, license_expires_at, server_time,
 *                                           orientation, content_rotation, display_brightness, playlist,
 *                                           snapshot_version, zone_layout, zones, sync}
 *   POST heartbeat                      -> {console: {popup, upload_id}}
 *   GET  commands                       -> {commands: [{id, action}]}
 *   POST commands/{id}/result           {success, message}
 *   POST commands/{id}/screenshot       image/png body
 *   POST proofs                         {proofs: [...]}
 *   POST warnings                       {code, message, details} -> {accepted}
 *   GET  firmware?current_version=...   -> {update: {release_id, version, url, sha256, size_bytes} | null}
 *   POST firmware/status                {release_id, version, status, progress_percent, error}
 *   POST console-uploads/{id}/batches   {batch, total, rows}
 *   POST console-uploads/{id}/ack
 *   GET  offline-program                -> {algorithm, payload_json, signature}
 */
package widget

import android.content.Context
import android.os.Build
import android.util.AtomicFile
import java.net.URL
import java.net.URLEncoder
import javax.net.ssl.HttpsURLConnection
import kiosk.KioskSupport
import org.json.JSONArray
import org.json.JSONObject
import signage.offline.OfflineProgramStore

class DeviceApiClient(context: Context) {
    private val context = context.applicationContext ?: context
    private val prefs = context.getSharedPreferences("lanleto_android_device", Context.MODE_PRIVATE)
    private val programStore = OfflineProgramStore(context)

    fun getToken(): String? = prefs.getString("token", null)

    /** Forgets the token, the identity and the stored offline program after unpairing. */
    fun clearToken() {
        prefs.edit().remove("token").remove("device_id").remove("device_secret")
            .remove("registered_at").remove("company_id").commit()
        (programStore.extra as AtomicFile).delete()
    }

    /** Registers on first use; afterwards asks whether an operator has paired the screen. */
    fun register(): Registration {
        if (getToken() == null) {
            val body = JSONObject().put("platform", "android").put("model", Build.MODEL)
                .put("manufacturer", Build.MANUFACTURER).put("app_version", appVersion())
            val answer = request("POST", "register", body.toString().toByteArray(), "application/json", false)
            prefs.edit().putString("token", answer.getString("token"))
                .putString("device_id", answer.getString("device_id"))
                .putString("device_secret", answer.optString("device_secret").ifBlank { null })
                .putLong("registered_at", System.currentTimeMillis()).commit()
            return Registration(answer.optBoolean("paired"), answer.optString("pairing_code").ifBlank { null })
        }
        val answer = get("pairing")
        return Registration(answer.optBoolean("paired"), answer.optString("pairing_code").ifBlank { null })
    }

    fun fetchContent(): ScreenContent {
        val answer = get("content")
        val companyId = answer.optNonBlank("company_id")
        if (companyId != null) prefs.edit().putString("company_id", companyId).commit()
        val zones = LinkedHashMap<String, List<ScreenMedia>>()
        answer.optJSONObject("zones")?.let { json ->
            json.keys().forEach { zones[it] = parsePlaylist(json.optJSONArray(it)) }
        }
        val sync = answer.optJSONObject("sync")?.let {
            val group = it.optNonBlank("group_id")
            val role = it.optNonBlank("role")
            val key = it.optNonBlank("key")
            val digest = it.optNonBlank("playlist_digest")
            if (group == null || role == null || key == null || digest == null) null else SyncConfig(group, role, key, digest)
        }
        return ScreenContent(
            answer.optBoolean("paired"),
            companyId,
            answer.optBoolean("licensed"),
            answer.optNonBlank("license_expires_at"),
            KioskSupport.parseIso8601(answer.optNonBlank("server_time")) ?: 0L,
            answer.optNonBlank("orientation"),
            answer.optInt("content_rotation"),
            if (answer.has("display_brightness") && !answer.isNull("display_brightness")) answer.optInt("display_brightness") else null,
            parsePlaylist(answer.optJSONArray("playlist")),
            answer.optNonBlank("snapshot_version"),
            answer.optJSONObject("zone_layout"),
            zones,
            sync,
        )
    }

    fun sendHeartbeat(
        connected: Boolean,
        urgent: Boolean,
        retryCount: Int,
        reason: String,
        kioskEnabled: Boolean,
        provisioningProofed: Boolean,
        droppedProofs: Long,
    ): ConsoleDirective {
        val body = JSONObject().put("connected", connected).put("urgent", urgent).put("retry_count", retryCount)
            .put("reason", reason).put("kiosk_enabled", kioskEnabled).put("provisioning_proofed", provisioningProofed)
            .put("dropped_proofs", droppedProofs).put("app_version", appVersion())
        val console = post("heartbeat", body).optJSONObject("console") ?: return ConsoleDirective(null, null)
        return ConsoleDirective(console.optNonBlank("popup"), console.optNonBlank("upload_id"))
    }

    fun fetchCommands(): List<RemoteCommand> {
        val commands = get("commands").optJSONArray("commands") ?: return emptyList()
        return (0 until commands.length()).mapNotNull { index ->
            val command = commands.optJSONObject(index) ?: return@mapNotNull null
            val id = command.optNonBlank("id")
            val action = command.optNonBlank("action")
            if (id == null || action == null) null else RemoteCommand(id, action)
        }
    }

    fun sendCommandResult(commandId: String, result: CommandResult) {
        post("commands/" + encode(commandId) + "/result", JSONObject().put("success", result.success).put("message", result.message))
    }

    fun uploadScreenshot(commandId: String, png: ByteArray) {
        request("POST", "commands/" + encode(commandId) + "/screenshot", png, "image/png", true)
    }

    fun sendProofs(proofs: JSONArray) {
        post("proofs", JSONObject().put("proofs", proofs))
    }

    /** True when the server accepted the warning. */
    fun reportWarning(code: String, message: String, details: JSONObject): Boolean =
        post("warnings", JSONObject().put("code", code).put("message", message).put("details", details))
            .optBoolean("accepted", true)

    fun checkFirmwareUpdate(): FirmwareUpdate? {
        val update = get("firmware?current_version=" + encode(appVersion())).optJSONObject("update") ?: return null
        return FirmwareUpdate(
            update.getString("release_id"),
            update.getString("version"),
            update.getString("url"),
            update.getString("sha256"),
            update.getLong("size_bytes"),
        )
    }

    fun reportFirmwareStatus(update: FirmwareUpdate, status: String, progressPercent: Int, error: String?) {
        post("firmware/status", JSONObject().put("release_id", update.releaseId).put("version", update.version)
            .put("status", status).put("progress_percent", progressPercent).put("error", error ?: JSONObject.NULL))
    }

    fun uploadLogBatch(uploadId: String, batch: Int, total: Int, rows: JSONArray) {
        post("console-uploads/" + encode(uploadId) + "/batches", JSONObject().put("batch", batch).put("total", total).put("rows", rows))
    }

    fun ackConsoleUpload(id: String) {
        post("console-uploads/" + encode(id) + "/ack", JSONObject())
    }

    /** Downloads the signed offline program and stores it where OfflineProgramStore reads it. */
    fun fetchOfflineProgram() {
        val envelope = get("offline-program")
        val file = programStore.extra as AtomicFile
        val output = file.startWrite()
        try {
            output.write(envelope.toString().toByteArray())
            file.finishWrite(output)
        } catch (e: Exception) {
            file.failWrite(output)
            throw e
        }
    }

    /** The stored program's payload, only when its signature, identity and time window verify. */
    fun loadOfflineProgram(now: Long): JSONObject? {
        val envelope = programStore.readProgramFile() ?: return null
        val deviceId = prefs.getString("device_id", null) ?: return null
        return programStore.verifyProgram(envelope, deviceId, prefs.getString("company_id", null), prefs.getLong("registered_at", 0L), now)
    }

    /** True when a stored program exists and its expires_at has passed; no program is not expired. */
    fun isOfflineProgramExpired(now: Long): Boolean {
        val envelope = programStore.readProgramFile() ?: return false
        val expiresAt = try {
            OfflineProgramStore.parseTimestamp(JSONObject(envelope.optString("payload_json")).optString("expires_at"))
        } catch (e: Exception) {
            null
        } ?: return false
        return expiresAt <= now
    }

    private fun get(path: String): JSONObject = request("GET", path, null, null, true)

    private fun post(path: String, body: JSONObject): JSONObject =
        request("POST", path, body.toString().toByteArray(), "application/json", true)

    private fun request(method: String, path: String, body: ByteArray?, contentType: String?, authorized: Boolean): JSONObject {
        val connection = URL("$BASE_URL/api/device/$path").openConnection() as HttpsURLConnection
        try {
            connection.requestMethod = method
            connection.connectTimeout = 15000
            connection.readTimeout = 30000
            connection.setRequestProperty("Accept", "application/json")
            if (authorized) {
                val token = getToken() ?: throw DeviceApiException(401, "not registered")
                connection.setRequestProperty("Authorization", "Bearer $token")
            }
            if (body != null) {
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", contentType)
                connection.setFixedLengthStreamingMode(body.size)
                connection.outputStream.use { it.write(body) }
            }
            val status = connection.responseCode
            if (status !in 200..299) {
                val error = connection.errorStream?.bufferedReader()?.use { it.readText() } ?: ""
                throw DeviceApiException(status, error.take(2000))
            }
            val text = connection.inputStream.bufferedReader().use { it.readText() }
            return if (text.isBlank()) JSONObject() else JSONObject(text)
        } finally {
            connection.disconnect()
        }
    }

    private fun appVersion(): String = try {
        context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: ""
    } catch (e: Exception) {
        ""
    }

    companion object {
        const val BASE_URL = "https://displays.example"

        private fun encode(value: String): String = URLEncoder.encode(value, "UTF-8")

        private fun JSONObject.optNonBlank(key: String): String? =
            if (isNull(key)) null else optString(key).takeIf { it.isNotBlank() }

        /** The playlist of a content answer or of an offline program, by ZoneCache.parseItems's rules. */
        @JvmStatic
        @Suppress("UNCHECKED_CAST")
        fun parsePlaylist(array: JSONArray?): List<ScreenMedia> = ZoneCache.parseItems(array) as List<ScreenMedia>
    }
}
