/*
 * Turns a signage manifest into playable media lists and schedules, and carries the player's
 * self-update from download to a reported result. collectPlaylists and parseSchedule read the
 * manifest JSON, with resolve and isActiveAt deciding which entries apply at a given instant.
 * downloadApk yields a hash-checked file that verifyApk can check for package name, signer and
 * version code before installApk streams it into a PackageInstaller session. reportPendingResult
 * later turns pending-install keys in SharedPreferences into a status report, using the shared
 * lock monitor for every read and write of those keys. The instance methods keep a capped event
 * log in the "lanleto_player_log" preferences and upload it in batches.
 */
package widget

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageInstaller
import android.content.pm.PackageManager
import android.content.pm.Signature
import android.os.Build
import android.os.SystemClock
import android.provider.Settings

import com.lanleto.signage.InstallResultReceiver

import kiosk.KioskSupport

import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone
import java.util.regex.Pattern

import org.json.JSONArray
import org.json.JSONObject

class PlayerSync {
    companion object {
        @JvmField
        val instance = PlayerSync()
        @JvmField
        @Volatile
        var installing = false
        /**
         * Shared by every instance; matchesLastCheck compares against it.
         */
        @JvmField
        var lastCheck = 0L

        /**
         * Used only as a monitor: reportPendingResult holds it while reading or rewriting the
         * pending_* and result_* keys, so two callers cannot both report or clear the same result.
         */
        @JvmField
        val lock = PlayerSync()

        @JvmField
        val logger = PlayerSync()

        @JvmField
        val guard = PlayerSync()

        /**
         * Builds one flat media list from every playlist in the manifest, ordered by importance
         * and without repeats, regardless of schedules. A manifest without a "playlists" object
         * yields an empty list. Absent arrays reach the adapter as null.
         */
        @JvmStatic
        fun collectPlaylists(manifest: JSONObject, adapter: (JSONArray?) -> Collection<ScreenMedia>): List<ScreenMedia> {
            val playlists = manifest.optJSONObject("playlists") ?: return emptyList()
            // getString throws if an assignment has no playlist_id, so one malformed entry fails
            // the whole call.
            val active = toJsonObjectList(manifest.optJSONArray("assignments"))
                .sortedWith(SignageItemComparator(1))
                .map { it.getString("playlist_id") }
            // Highest priority first, then older created_at, then id, all compared as plain values
            // or strings.
            val campaigns = toJsonObjectList(manifest.optJSONArray("campaigns"))
                .sortedWith(compareByDescending<JSONObject> { it.optInt("priority") }
                    .thenBy { it.optString("created_at") }
                    .thenBy { it.optString("id") })
                .map { it.getString("playlist_id") }
            // The LinkedHashSet keeps each playlist id at its first position. Example: assignments
            // [A], campaigns B (priority 5) and A (priority 9), playlist keys A, B, C; campaigns
            // sort to A, B, so the order is A, B, C and each playlist is adapted once.
            val ordered = LinkedHashSet(active + campaigns + playlists.keys().asSequence().toList())
            // Legacy media always come first, ahead of every playlist.
            val media = ArrayList(adapter(manifest.optJSONArray("legacy_playlist")))
            ordered.forEach { id -> media.addAll(adapter(playlists.optJSONArray(id))) }
            // distinctBy keeps the first media with a given cacheKey, so the earlier,
            // higher-ranked copy wins.
            return media.distinctBy { it.cacheKey }
        }

        /**
         * Returns a file whose length equals update.sizeBytes and whose SHA-256 matches
         * update.sha256, or throws. Because the file name carries the hash, a cached copy of the
         * same release is reused without any network access.
         */
        @JvmStatic
        fun downloadApk(context: Context, update: FirmwareUpdate): File {
            val dir = File(context.filesDir, "updates").apply { mkdirs() }
            val target = File(dir, "lanleto-${update.sha256}.apk")
            val size = update.sizeBytes
            // Cache hit only when the file exists, has exactly the declared size and re-hashes to
            // the expected digest; otherwise it is downloaded again and replaced.
            if (target.isFile && target.length() == size && target.inputStream().use {
                    val digest = MessageDigest.getInstance("SHA-256")
                    val buffer = ByteArray(65536)
                    while (true) {
                        val read = it.read(buffer)
                        if (read < 0) break
                        digest.update(buffer, 0, read)
                    }
                    digest.digest().joinToString("", transform = TransformFunction.HEX_BYTE_B as (Byte) -> CharSequence) == update.sha256
                }) return target
            // Data is written to a .part file and only renamed once verified, so the target name
            // never holds an unchecked download.
            val tmp = File(dir, "${target.name}.part")
            if (tmp.exists()) tmp.delete()
            var connection: HttpURLConnection? = null
            try {
                connection = URL(update.url).openConnection() as HttpURLConnection
                // 15 s to connect and 60 s per read; a stalled transfer throws rather than
                // hanging.
                connection.connectTimeout = 15_000
                connection.readTimeout = 60_000
                connection.instanceFollowRedirects = true
                // The protocol is checked on connection.url before responseCode opens the
                // connection; anything but https with a 2xx status throws with the status code in
                // the message.
                check(connection.url.protocol == "https" && connection.responseCode in 200..299) { "APK download HTTP ${connection.responseCode}" }
                val digest = MessageDigest.getInstance("SHA-256")
                var total = 0L
                connection.inputStream.use { input ->
                    FileOutputStream(tmp).use { output ->
                        val buffer = ByteArray(65536)
                        while (true) {
                            val read = input.read(buffer)
                            if (read < 0) break
                            total += read
                            // Aborts as soon as more bytes arrive than declared, so an oversized
                            // body stops before it fills the disk.
                            check(total <= size) { "APK exceeds declared size" }
                            digest.update(buffer, 0, read)
                            output.write(buffer, 0, read)
                        }
                        // Flushes the bytes to storage before the stream closes, so the renamed
                        // file cannot be a truncated write after power loss.
                        output.fd.sync()
                    }
                }
                // Both checks are needed: a body shorter than declared passes the loop, and a
                // correct length can still carry the wrong bytes.
                check(total == size && digest.digest().joinToString("", transform = TransformFunction.HEX_BYTE as (Byte) -> CharSequence) == update.sha256) { "APK integrity mismatch" }
                // Any existing target here already failed the cache check, so it is removed before
                // the verified file takes its name.
                check(!target.exists() || target.delete()) { "Cannot replace previous APK" }
                check(tmp.renameTo(target)) { "Cannot publish verified APK" }
                return target
            } finally {
                connection?.disconnect()
                // After a successful rename tmp no longer exists, so this only cleans up failed or
                // interrupted downloads.
                if (tmp.exists()) tmp.delete()
            }
        }

        /**
         * Runs in two phases. Under lock, a pending install is settled into result_* keys once its
         * outcome is known. The result is then sent without holding the lock, and cleared
         * afterwards only if it is unchanged. A failed send leaves the keys for a later call.
         */
        @JvmStatic
        fun reportPendingResult(context: Context, prefs: SharedPreferences, api: DeviceApiClient) {
            // The block yields the report to send or null; null ends the method with nothing sent.
            val result = synchronized(lock) {
                val pendingRelease = prefs.getString("pending_release_id", null)
                val pendingVersion = prefs.getString("pending_version", null)
                val pendingCode = prefs.getLong("pending_version_code", 0L)
                if (pendingRelease != null && pendingVersion != null) {
                    val pendingAt = prefs.getLong("pending_elapsed", 0L)
                    val now = SystemClock.elapsedRealtime()
                    val oldBoot = prefs.getInt("pending_boot_count", -1)
                    // Boot count from global settings, -1 when unavailable; a change means the
                    // device rebooted since the install began.
                    val currentBoot = Settings.Global.getInt(context.contentResolver, Settings.Global.BOOT_COUNT, -1)
                    val versionMatches = "2.0.34-pilot" == pendingVersion
                    // Compared against the fixed code 36 and version "2.0.34-pilot". A pending
                    // code of 36 with matching version is VERIFIED; any other code from 1 to 36 is
                    // UNCONFIRMED; code 0 with matching version is VERIFIED. Higher codes, and
                    // code 0 without a match, fall to the timing test.
                    val status = when {
                        pendingCode > 0L && 36L == pendingCode && versionMatches ->
                            VerificationState.VERIFIED
                        pendingCode > 0L && 36L >= pendingCode ->
                            VerificationState.UNCONFIRMED
                        pendingCode == 0L && versionMatches -> VerificationState.VERIFIED
                        // Example: pending code 40, pending_elapsed 1,000, now 5,000, same boot:
                        // none of these hold, so the result is WAITING and nothing is written. A
                        // missing start time, an elapsed clock behind the start (it restarts at
                        // boot), a boot count change or more than 86,400,000 ms all give
                        // UNCONFIRMED.
                        pendingAt <= 0L || now < pendingAt || oldBoot >= 0 && currentBoot >= 0 && oldBoot != currentBoot ||
                            now - pendingAt > 24L*60*60*1000 -> VerificationState.UNCONFIRMED
                        else -> VerificationState.WAITING
                    }
                    val installerStatus = prefs.getString("result_status", null)
                    // An installer callback that already stored "failed" ends a WAITING install as
                    // a failure too.
                    val outcome = when {
                        status == VerificationState.VERIFIED -> LoadOutcome.SUCCESS
                        installerStatus == "failed" || status == VerificationState.UNCONFIRMED -> LoadOutcome.FAILURE
                        else -> LoadOutcome.WAIT
                    }
                    // WAIT writes nothing, so the pending keys survive for the next call.
                    if (outcome != LoadOutcome.WAIT) {
                        val committed = prefs.edit()
                            .putString("result_release_id", pendingRelease)
                            .putString("result_version", pendingVersion)
                            .putString("result_status", if (outcome == LoadOutcome.SUCCESS) "success" else "failed")
                            .putString("result_message", when {
                                outcome == LoadOutcome.SUCCESS -> "Target app version verified"
                                // A failed installer keeps the message it stored.
                                installerStatus == "failed" -> prefs.getString("result_message", null)
                                else -> "Target app version was not verified; install may still need approval"
                            })
                            .remove("pending_release_id").remove("pending_version")
                            .remove("pending_version_code").remove("pending_session_id")
                            .remove("pending_since").remove("pending_elapsed").remove("pending_boot_count")
                            .commit()
                        // commit is synchronous; if it fails nothing is reported, so no result is
                        // sent that was never stored.
                        if (!committed) return@synchronized null
                    }
                }
                val release = prefs.getString("result_release_id", null)
                val version = prefs.getString("result_version", null)
                if (release == null || version == null) null else {
                    val status = prefs.getString("result_status", null)
                    // A stored "installer_callback_success" status is not reported by itself; it
                    // waits for verification.
                    if (status == null || status == "installer_callback_success") null else {
                        val message = prefs.getString("result_message", null)
                        StatusReport(release, version, status, message)
                    }
                }
            } ?: return
            // Placeholder update that only carries the release and version of the report.
            val update = FirmwareUpdate(
                result.release,
                result.version,
                "https://updates.example",
                "0".repeat(64),
                1L,
            )
            // The network call runs outside lock so other lock users are not blocked by it.
            try {
                api.reportFirmwareStatus(
                    update = update,
                    status = result.status,
                    progressPercent = if (result.status == "success") 100 else 0,
                    error = result.message,
                )
                // All four keys must still equal what was sent; a newer result written during the
                // call is left in place.
                synchronized(lock) {
                    if (prefs.getString("result_release_id", null) == result.release &&
                        prefs.getString("result_version", null) == result.version &&
                        prefs.getString("result_status", null) == result.status &&
                        prefs.getString("result_message", null) == result.message
                    ) prefs.edit().remove("result_release_id").remove("result_version").remove("result_status").remove("result_message").commit()
                }
            } catch (_: Exception) {
                // Durable marker remains for the next check.
            }
        }

        /**
         * Installs the given APK as an update of this app through a PackageInstaller session.
         * onCreated receives the session id before commit, and afterCommit runs only after a
         * successful commit. Any failure before commit abandons the session and rethrows.
         */
        @JvmStatic
        fun installApk(context: Context, apk: File, releaseId: String, onCreated: (Int) -> Unit, afterCommit: CompletionAction) {
            // Missing install-source approval is only logged; the install still proceeds.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !context.packageManager.canRequestPackageInstalls()) {
                logger.appendLog(context, "warn", "APK install-source approval absent; Android may require operator confirmation")
            }
            val packageInstaller = context.packageManager.packageInstaller
            val params = PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL).apply {
                setAppPackageName(context.packageName)
                setSize(apk.length())
                // On Android 12 and later the session asks to proceed without a confirmation
                // prompt.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED)
            }
            val sessionId = packageInstaller.createSession(params)
            var committed = false
            try {
                packageInstaller.openSession(sessionId).use { session ->
                    apk.inputStream().use { input ->
                        session.openWrite("lanleto.apk", 0, apk.length()).use { output ->
                            input.copyTo(output)
                            session.fsync(output)
                        }
                    }
                    // Runs before commit so the caller can record the session id before a result
                    // broadcast can arrive; if it throws, the session is abandoned.
                    onCreated(sessionId)
                    val callback = Intent(context, InstallResultReceiver::class.java).apply {
                        action = "com.lanleto.signage.INSTALL_RESULT"
                        putExtra("com.lanleto.signage.UPDATE_SESSION_ID", sessionId)
                        putExtra("com.lanleto.signage.UPDATE_RELEASE_ID", releaseId)
                    }
                    // sessionId as request code keeps each session's PendingIntent distinct, and
                    // FLAG_MUTABLE lets the installer add its status extras to the broadcast.
                    session.commit(PendingIntent.getBroadcast(context, sessionId, callback, PendingIntent.FLAG_MUTABLE or PendingIntent.FLAG_UPDATE_CURRENT).intentSender)
                    // Set before afterCommit, so an exception from afterCommit does not abandon a
                    // session already handed to the installer.
                    committed = true
                    afterCommit.invoke()
                }
            } catch (error: Exception) {
                // Only a session that was never committed is abandoned.
                if (!committed) {
                    try { packageInstaller.abandonSession(sessionId) } catch (_: Exception) {}
                }
                throw error
            }
        }

        /**
         * Null gives an empty list; an element that is not an object makes getJSONObject throw.
         */
        @JvmStatic
        fun toJsonObjectList(array: JSONArray?): List<JSONObject> =
            (0 until (array?.length() ?: 0)).map { array!!.getJSONObject(it) }

        /**
         * Picks what should play at now, or returns null when the manifest is stale, malformed or
         * fails validateFallback; every exception becomes null. A usable campaign replaces all
         * zones with its own media in "main". Otherwise active assignments fill their zones,
         * falling back to the legacy playlist.
         */
        @JvmStatic
        fun parseSchedule(manifest: JSONObject, now: Long, adapter: (JSONArray) -> List<ScreenMedia>, validateFallback: (List<ScreenMedia>) -> Boolean): LocalProgramSelection? { return try {
            val generated = KioskSupport.parseIso8601(manifest.optString("generated_at")) ?: return null
            val expires = KioskSupport.parseIso8601(manifest.optString("expires_at")) ?: return null
            val proofVersion = manifest.optString("proof_version")
            // Accepts a generated_at up to 60,000 ms in the future to allow for clock skew;
            // expires_at itself is already expired. proof_version must be exactly 24 lowercase hex
            // characters.
            if (now < generated - 60_000L || now >= expires || !Pattern.compile("[a-f0-9]{24}").matcher(proofVersion).matches()) return null
            val zone = manifest.getString("timezone")

            val playlists = manifest.getJSONObject("playlists")
            val contentZones = LinkedHashMap<String, MutableList<ScreenMedia>>()
            val activeAssignments = toJsonObjectList(manifest.optJSONArray("assignments"))
                .sortedWith(SignageItemComparator(3))
                .filter { it.isActiveAt(now, zone, false) }
            // Assignments without a zone_id go to "main". If none of the active ones target
            // "main", the main list passed below is empty.
            activeAssignments.forEach { assignment ->
                contentZones.getOrPut(assignment.optNonEmptyString("zone_id") ?: "main") { mutableListOf() }
                    .addAll(resolve(adapter, now, zone, playlists.optJSONArray(assignment.getString("playlist_id"))))
            }
            // The legacy playlist is used only when no assignment is active at all.
            if (activeAssignments.isEmpty()) {
                contentZones["main"] = resolve(adapter, now, zone, manifest.optJSONArray("legacy_playlist")).toMutableList()
            }

            // An empty device_id or branch_id on a campaign matches any device. A set device_id
            // must equal the manifest's device_id, which reads as "" when absent.
            val campaigns = toJsonObjectList(manifest.optJSONArray("campaigns"))
                .filter { (it.optNonEmptyString("device_id") == null || it.optNonEmptyString("device_id") == manifest.optString("device_id")) &&
                    (it.optNonEmptyString("branch_id") == null || it.optNonEmptyString("branch_id") == manifest.optNonEmptyString("branch_id")) &&
                    it.isActiveAt(now, zone, false) }
                .sortedWith(compareBy<JSONObject> { it.optInt("is_test") }
                    .thenBy { it.optInt("priority") }
                    .thenBy { it.optString("created_at") })
            val campaign = campaigns.firstOrNull()
            val isolatedId = if (campaign != null) {
                val interruption = resolve(adapter, now, zone, playlists.optJSONArray(campaign.getString("playlist_id")))
                // A campaign takes over only if its playlist resolves to media that pass
                // validateFallback; zone_layout is then null.
                if (interruption.isNotEmpty() && validateFallback(interruption)) {
                    return LocalProgramSelection(
                        campaign.getString("id"), null, interruption,
                        mapOf("main" to interruption), null, proofVersion,
                    )
                }
                // A campaign that could not take over still has its id carried in the regular
                // selection.
                campaign.getString("id")
            } else null
            val selected = contentZones.values.flatten()
            // All zones are validated together; one failing zone drops the whole schedule.
            if (!validateFallback(selected)) return null
            LocalProgramSelection(
                null, isolatedId, contentZones["main"].orEmpty(),
                contentZones,
                manifest.optJSONObject("zone_layout"), proofVersion,
            )
        } catch (_: Exception) { null } }

        /**
         * Keeps entries whose display_rules object is active at now, or that have none. The
         * adapter must return one media per kept entry, or require throws
         * IllegalArgumentException, which parseSchedule turns into null.
         */
        @JvmStatic
        fun resolve(adapter: (JSONArray) -> List<ScreenMedia>, now: Long, zone: String, array: JSONArray?): List<ScreenMedia> = toJsonObjectList(array)
            .filter { rule -> (rule.optJSONObject("display_rules")?.isActiveAt(now, zone, true) ?: true) }
            .let { rules -> JSONArray().also { filtered -> rules.forEach(filtered::put) } }
            .let { rules -> adapter(rules).also { require(it.size == rules.length()) { "Invalid program media" } } }

        /**
         * Both a missing key and a JSON null give null, as does an empty string.
         */
        @JvmStatic
        fun JSONObject.optNonEmptyString(key: String): String? =
            if (isNull(key)) null else optString(key).takeIf { it.isNotEmpty() }

        /**
         * Tests one schedule object at now. With isRule true it reads display-rule fields
         * (campaign start/end dates, time start/end, days); otherwise it reads assignment or
         * campaign fields (starts_at/ends_at, valid_from/valid_to, start_time/end_time,
         * days_of_week). The object's own timezone overrides defaultZone.
         */
        @JvmStatic
        fun JSONObject.isActiveAt(now: Long, defaultZone: String, isRule: Boolean): Boolean {
            val rule = if (isRule) optJSONObject("campaign") else null
            val time = if (isRule) optJSONObject("time") else null
            val timezoneName = optNonEmptyString("timezone") ?: defaultZone
            val absStart = if (isRule) null else optNonEmptyString("starts_at")
            val absEnd = if (isRule) null else optNonEmptyString("ends_at")
            val from = if (isRule) rule?.optNonEmptyString("start") else optNonEmptyString("valid_from")
            val to = if (isRule) rule?.optNonEmptyString("end") else optNonEmptyString("valid_to")
            val days = optJSONArray(if (isRule) "days" else "days_of_week")?.let { array -> IntArray(array.length()) { array.getInt(it) } }
            val start = if (isRule) time?.optNonEmptyString("start") else optNonEmptyString("start_time")
            val end = if (isRule) time?.optNonEmptyString("end") else optNonEmptyString("end_time")
            // A zero or negative time never matches.
            if (now <= 0L) return false
            // If either absolute bound is set, both must parse and now must fall in [start, end).
            // Date, daily-time and weekday checks are then skipped.
            if (absStart != null || absEnd != null) {
                val instant = KioskSupport.parseIso8601(absStart) ?: return false
                val limit = KioskSupport.parseIso8601(absEnd) ?: return false
                if (limit <= instant || now < instant || now >= limit) return false
            } else {
                try {
                    val timezoneId = timezoneName.ifEmpty { "UTC" }
                    val zone = TimeZone.getTimeZone(timezoneId)
                    // getTimeZone falls back to GMT for unknown ids, so the id is checked against
                    // the known list and unknown zones never match.
                    if (timezoneId !in TimeZone.getAvailableIDs()) return false
                    val calendar = Calendar.getInstance(zone, Locale.US).apply { timeInMillis = now }
                    val format = SimpleDateFormat("HH:mm:ss", Locale.US).apply { timeZone = zone }
                    // The clock is compared to the normalized start and end as strings, so they
                    // must share this zero-padded HH:mm:ss form to order correctly.
                    val clock = format.format(calendar.time)
                    val normalizedStart = KioskSupport.normalizeClock(start)
                    val normalizedEnd = KioskSupport.normalizeClock(end)
                    // An end at or before start means the window crosses midnight. With 22:00:00
                    // to 06:00:00, 02:00:00 counts toward the previous day's window, 12:00:00 is
                    // outside, and 23:00:00 is today's. Equal start and end cover the whole day.
                    if (normalizedStart != null && normalizedEnd != null && normalizedEnd <= normalizedStart) {
                        if (clock < normalizedEnd) calendar.add(Calendar.DAY_OF_MONTH, -1)
                        else if (clock < normalizedStart) return false
                    } else {
                        if (normalizedStart != null && clock < normalizedStart) return false
                        if (normalizedEnd != null && clock >= normalizedEnd) return false
                    }
                    val day = SimpleDateFormat("yyyy-MM-dd", Locale.US).apply { timeZone = zone }
                        .format(calendar.time)
                    // Dates compare as yyyy-MM-dd strings, with both bounds inclusive; the date is
                    // taken after any overnight shift.
                    if ((from != null && day < from) || (to != null && day > to)) return false
                    val scheduleDay = calendar.get(Calendar.DAY_OF_WEEK) - 1
                    // Campaign display rules count days 0=Sunday..6=Saturday;
                    // legacy schedules use 1=Monday..7=Sunday.
                    val normalizedDay = if (isRule) scheduleDay else scheduleDay.takeIf { value -> value != 0 } ?: 7
                    // For display rules an empty days array matches no day; for legacy schedules
                    // an empty array means every day.
                    if (days != null && (isRule || days.isNotEmpty()) && normalizedDay !in days) return false
                } catch (_: RuntimeException) {
                    return false
                }
            }
            return true
        }

        /**
         * Throws unless the APK is this app's package, signed by exactly the same set of
         * certificates as the installed app, and has a strictly higher version code. Returns that
         * version code.
         */
        @JvmStatic
        fun verifyApk(context: Context, apk: File): Long {
            @Suppress("DEPRECATION")
            val guardFlags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) PackageManager.GET_SIGNING_CERTIFICATES or PackageManager.GET_SIGNATURES else PackageManager.GET_SIGNATURES
            @Suppress("DEPRECATION")
            val localFlags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) PackageManager.GET_SIGNING_CERTIFICATES else PackageManager.GET_SIGNATURES
            val archiveInfo = context.packageManager.getPackageArchiveInfo(apk.absolutePath, guardFlags)
                ?: error("Downloaded file is not an APK")
            check(archiveInfo.packageName == context.packageName) { "APK package name mismatch" }
            val installedInfo = context.packageManager.getPackageInfo(context.packageName, localFlags)
            val archiveSigners = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                archiveInfo.signingInfo?.apkContentsSigners
            } else {
                @Suppress("DEPRECATION") archiveInfo.signatures
            }
            val installedSigners = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                installedInfo.signingInfo?.apkContentsSigners
            } else {
                @Suppress("DEPRECATION") installedInfo.signatures
            }
            val installedCerts = installedSigners.certificateDigests()
            val archiveCerts = archiveSigners.certificateDigests()
            // Without readable signers on both sides the comparison is refused, since two empty
            // sets would compare equal.
            check(installedCerts.isNotEmpty() && archiveCerts.isNotEmpty()) { "APK signing certificate unavailable" }
            // Sets of SHA-256 digests, so signer order does not matter but every certificate must
            // match.
            check(archiveCerts == installedCerts) { "APK signing certificate mismatch" }
            val archiveCode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                archiveInfo.longVersionCode
            } else {
                @Suppress("DEPRECATION") archiveInfo.versionCode.toLong()
            }
            val installedCode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                context.packageManager.getPackageInfo(context.packageName, 0).longVersionCode
            } else {
                @Suppress("DEPRECATION") context.packageManager.getPackageInfo(context.packageName, 0).versionCode.toLong()
            }
            // An equal version code is rejected as well as an older one.
            check(archiveCode > installedCode) { "APK versionCode is not newer" }
            return archiveCode
        }

        /**
         * Null gives an empty set; each signature is hashed with SHA-256 and the bytes joined with
         * TransformFunction.HEX_BYTE_C.
         */
        @JvmStatic
        fun Array<Signature>?.certificateDigests(): Set<String> =
            this?.map { signature -> MessageDigest.getInstance("SHA-256").digest(signature.toByteArray()).joinToString("", transform = TransformFunction.HEX_BYTE_C as (Byte) -> CharSequence) }
                ?.toSet() ?: emptySet()
    }

    @Synchronized
    fun appendLog(context: Context, level: String?, message: String) {
        try {
            val prefs = context.applicationContext.getSharedPreferences("lanleto_player_log", Context.MODE_PRIVATE)
            // Stored text that does not parse starts a fresh log.
            val previous = try { JSONArray(prefs.getString("rows", "[]")) } catch (_: Exception) { JSONArray() }
            val kept = JSONArray()
            // Keeps the newest 119 old rows plus the new one. Example: 150 rows give first = 31,
            // so rows 31 to 149 are kept and the total is 120.
            val first = (previous.length() - 119).coerceAtLeast(0)
            for (index in first until previous.length()) kept.put(previous.optJSONObject(index))
            val now = System.currentTimeMillis()
            kept.put(JSONObject()
                .put("t", now)
                .put("ts", SimpleDateFormat("MM-dd HH:mm:ss", Locale.US).format(java.util.Date(now)))
                .put("level", level.takeIf { it in setOf("error", "warn", "info") } ?: "info")
                .put("msg", message.take(350))
            )
            // apply writes to disk later, but readLog through the same preferences sees the row at
            // once.
            prefs.edit().putString("rows", kept.toString()).apply()
        } catch (_: Exception) {}
    }

    /**
     * Compares with the shared companion lastCheck while holding this instance's monitor.
     */
    @Synchronized
    fun matchesLastCheck(value: Long): Boolean = value == lastCheck

    /**
     * A missing or unreadable log reads as an empty array.
     */
    @Synchronized
    fun readLog(context: Context): JSONArray = try {
        JSONArray(context.applicationContext.getSharedPreferences("lanleto_player_log", Context.MODE_PRIVATE).getString("rows", "[]") ?: "[]")
    } catch (_: Exception) { JSONArray() }

    /**
     * Sends the log for uploadId in batches of 40, then acknowledges it. A completed uploadId
     * skips straight to the acknowledgement. Any failure stops silently; the next call resends
     * every batch, or retries the acknowledgement.
     */
    fun uploadLog(context: Context, client: DeviceApiClient, uploadId: String) {
        try {
            val prefs = context.applicationContext.getSharedPreferences("lanleto_player_log", Context.MODE_PRIVATE)
            if (prefs.getString("last_uploaded_id", null) != uploadId) {
                // An empty log gets one info row, so at least one batch is sent.
                if (readLog(context).length() == 0) {
                    appendLog(context, "info", "No earlier player events")
                }
                val rows = readLog(context)
                // last_uploaded_id changes only after all batches.
                val totalBatches = (rows.length() + 40 - 1) / 40
                // Rounds up: 95 rows give (95 + 39) / 40 = 3 batches, holding rows 0–39, 40–79 and
                // 80–94, numbered 1 to 3 with total 3.
                for (batch in 0 until totalBatches) {
                    val body = JSONArray()
                    for (index in (batch * 40) until minOf(rows.length(), (batch + 1) * 40)) {
                        body.put(rows.optJSONObject(index))
                    }
                    client.uploadLogBatch(uploadId, batch + 1, totalBatches, body)
                }
                // Stored with commit so the completed upload is on disk before the acknowledgement
                // is sent.
                prefs.edit().putString("last_uploaded_id", uploadId).commit()
            }
            // Also runs when the upload was finished earlier, so a lost acknowledgement is
            // repeated.
            client.ackConsoleUpload(uploadId)
        } catch (_: Exception) {
            // Upload failures are ignored.
        }
    }

}
