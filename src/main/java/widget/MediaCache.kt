/*
 * Keeps a kiosk's playlist media on local storage: each video or image is downloaded to a file
 * named by its SHA-256, checked for size and hash, and the active playlist, a previous fallback
 * and prefetched future pins are recorded in a JSON manifest written through AtomicFile. A
 * SwitchGate decides whether cached state may be used; callers capture its generation before slow
 * work and recheck it before publishing files or state, so a purge requested meanwhile aborts the
 * work. setItems and prefetchItems drive downloadMedia, which charges each attempt against a
 * journaled hourly byte budget before opening an HTTPS connection and resumes interrupted .part
 * files with Range requests. The three item lists and fileStamps are shared state guarded by the
 * instance lock, and getPlayableItems falls back from the active list to the previous one when
 * files fail verification.
 */
package widget

import android.content.Context
import android.content.SharedPreferences
import android.os.SystemClock
import android.util.AtomicFile
import androidx.core.content.edit
import kiosk.KioskSupport
import java.io.BufferedReader
import java.io.File
import java.io.FileOutputStream
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.util.Locale
import java.util.regex.Pattern
import kotlin.jvm.internal.Ref
import org.json.JSONArray
import org.json.JSONObject

class MediaCache(context: Context) {
    /**
     * resetState reads the "pending" flag stored here as one sign that a purge request reached
     * storage.
     */
    @JvmField val preferences: SharedPreferences =
        context.getSharedPreferences("lanleto_media_purge", Context.MODE_PRIVATE)
    /**
     * Its existence is the other sign resetState accepts that a purge request was recorded.
     */
    @JvmField val pendingFile = File(context.filesDir, "lanleto-media-purge-pending")
    /**
     * Reads return empty or false and writes are refused while this gate reports pending; a
     * generation taken from it at the start of a long operation must still be current before
     * results are published.
     */
    @JvmField val tenantGate = SwitchGate(PendingMarker(this))
    @JvmField val budgetPreferences: SharedPreferences = context.getSharedPreferences(
        "lanleto_acquisition_budget",
        Context.MODE_PRIVATE,
    )
    /**
     * Holds the window start, bytes charged, per-artifact counters and usable flag that admit
     * reads and updates; downloadMedia locks on this object rather than on the cache.
     */
    private val acquisitionBudget = BackoffJournal(PendingMarker(this))
    /**
     * Data-backed widgets count as renderable only when a snapshot key of the form type:config
     * exists here; a wipe clears it.
     */
    private val widgetPreferences =
        context.getSharedPreferences("lanleto_widget_cache", Context.MODE_PRIVATE)
    private val widgetCache = WidgetCache(context)
    /**
     * Created at construction; finished media and their .part downloads live directly in this
     * directory, which deleteMediaFiles empties on a purge.
     */
    private val mediaDir = File(context.filesDir, "lanleto-media").apply { mkdirs() }
    /**
     * Written through startWrite and finishWrite so a failed write leaves the previous manifest
     * readable.
     */
    private val manifestFile = AtomicFile(File(context.filesDir, "lanleto-media-manifest.json"))
    /**
     * 256 MiB caps each item's declared size in mediaFileFor, a whole playlist's total in setItems
     * and the disk reservation in prefetchItems.
     */
    private val maxPlaylistBytes = 256L * 1024L * 1024L
    /**
     * One-hour budget window; admit resets all counters once now is at least this far past the
     * window start.
     */
    private val acquisitionWindowMs = 60L * 60L * 1000L
    /**
     * Bytes that admitted attempts may charge within one window; a single item larger than this is
     * never admitted.
     */
    private val acquisitionWindowBytes = 512L * 1024L * 1024L
    /**
     * Minimum gap between two admitted attempts for the same artifact.
     */
    private val attemptCooldownMs = 60L * 1000L
    /**
     * New artifacts are refused once this many are tracked in the current window.
     */
    private val maxTrackedArtifacts = 256
    /**
     * Free space required beyond the bytes still to download.
     */
    private val storageReserveBytes = 128L * 1024L * 1024L
    /**
     * Short failure code from the last failing step, such as media_http_404 or
     * tenant_purge_pending; it is written outside the lock as well as inside it.
     */
    @Volatile var lastFailure: String? = null

    /**
     * Playlist currently shown; its files and widget keys are protected from pruning.
     */
    private var activeItems: List<ScreenMedia> = emptyList()
    /**
     * Fallback playlist returned by getPlayableItems when the active one no longer verifies.
     */
    private var previousItems: List<ScreenMedia> = emptyList()
    /**
     * Upcoming items pinned by prefetchItems; saved in the manifest and spared by pruning and by
     * stale .part cleanup.
     */
    private var futureItems: List<ScreenMedia> = emptyList()

    /**
     * File name to (length, lastModified) as of its last successful SHA-256 check; isCachedItem
     * skips rehashing while both still match.
     */
    private val fileStamps = HashMap<String, Pair<Long, Long>>()

    init {
        // The manifest is loaded only while no purge is pending; otherwise the lists stay empty.
        if (!tenantGate.pending) {
            try {
                val text = BufferedReader(
                    InputStreamReader(manifestFile.openRead(), Charsets.UTF_8),
                    DEFAULT_BUFFER_SIZE,
                ).use { it.readText() }
                // A read or JSON failure lands in the catch below, which goes through resetState
                // and its gate switch request, not just an empty list.
                val manifest = JSONObject(text)
                // Each section is parsed on its own; one invalid entry empties only that section.
                activeItems = parseItems(manifest.optJSONArray("active"))
                previousItems = parseItems(manifest.optJSONArray("previous"))
                futureItems = parseItems(manifest.optJSONArray("future_pins"))
            } catch (ignored: Exception) {
                // Missing or unreadable manifest: start from a clean state.
                resetState()
            }
        }
    }

    @Synchronized
    fun clearAll(): Boolean {
        // Only finishes a purge that is already pending; with nothing pending it reports success
        // without deleting anything.
        if (!tenantGate.pending) return true
        return wipeAndPersist(tenantGate.generation)
    }

    @Synchronized
    fun clearAndReset(): Boolean {
        // The switch request must succeed first; otherwise nothing is deleted and false is
        // returned.
        if (!resetState()) return false
        return wipeAndPersist(tenantGate.generation)
    }

    /**
     * All three deletions run before the results are combined, so a failure in one does not stop
     * the others; only when all succeed is an empty manifest written (allowed while pending) and
     * the switch confirmed.
     */
    private fun wipeAndPersist(generation: Long): Boolean {
        activeItems = emptyList()
        previousItems = emptyList()
        futureItems = emptyList()
        fileStamps.clear()
        val media = deleteMediaFiles()
        val widgets = widgetPreferences.edit().clear().commit()
        val webCache = widgetCache.clearAll()
        return media && widgets && webCache &&
            writeManifest(activeItems, previousItems, allowPending = true) &&
            tenantGate.confirmSwitch(generation)
    }

    /**
     * Field names mirror what parseItems reads back.
     */
    private fun toJsonArray(items: List<ScreenMedia>): JSONArray {
        val array = JSONArray()
        for (item in items) {
            // Nullable numbers are cast to Any? so the Object overload of put is chosen and a null
            // is not unboxed into a Long.
            array.put(
                JSONObject()
                    .put("media_id", item.mediaId)
                    .put("type", item.type)
                    .put("url", item.url)
                    .put("duration", item.seconds)
                    .put("sha256", item.sha256)
                    .put("size_bytes", item.sizeBytes as Any?)
                    .put("poster_url", item.posterUrl)
                    .put("widget_type", item.widgetType)
                    .put("widget_config", item.widgetConfig)
                    .put("video_duration_limit", item.videoDurationLimitSeconds as Any?),
            )
        }
        return array
    }

    private fun writeManifest(
        active: List<ScreenMedia> = activeItems,
        previous: List<ScreenMedia> = previousItems,
        allowPending: Boolean = false,
    ): Boolean {
        // Refused while a purge is pending unless the purge path itself is writing; future pins
        // always come from the field, not a parameter.
        if (tenantGate.pending && !allowPending) return false
        val bytes = JSONObject()
            .put("version", 1)
            .put("active", toJsonArray(active))
            .put("previous", toJsonArray(previous))
            .put("future_pins", toJsonArray(futureItems))
            .toString()
            .toByteArray(Charsets.UTF_8)
        var stream: FileOutputStream? = null
        return try {
            // The manifest is replaced as a whole; on failure failWrite drops the new copy and the
            // old file stays in place.
            val output = manifestFile.startWrite()
            stream = output
            output.write(bytes)
            manifestFile.finishWrite(output)
            true
        } catch (e: Exception) {
            if (stream != null) manifestFile.failWrite(stream)
            false
        }
    }

    /**
     * Deletes media and widget-cache files that no active, previous or future item refers to. Only
     * exact canonical names match the anchored patterns, so media-<hash>.mp4.part and unrelated
     * files are left alone. Callers in this class run it under the instance lock.
     */
    fun pruneUnreferencedFiles() {
        val referenced = (activeItems + previousItems + futureItems).mapNotNull { item ->
            mediaFileFor(item)?.name
        }.toHashSet()
        val mediaNamePattern = Pattern.compile(
            "media-[0-9a-f]{64}\\.(mp4|mov|webm|img)",
        )
        mediaDir.listFiles()?.forEach { file ->
            if (
                file.isFile && mediaNamePattern.matcher(file.name).matches() &&
                file.name !in referenced
            ) {
                file.delete()
            }
        }
        // Widget files are matched by the 64-hex key in their name against widgetCache.keyFor for
        // every listed item.
        val widgetReferenced = (activeItems + previousItems + futureItems).mapNotNull(
            widgetCache::keyFor
        ).toHashSet()
        val webPattern = Pattern.compile("web-([0-9a-f]{64})\\.(jpg|json)")
        widgetCache.dir.listFiles()?.forEach { file ->
            val match = webPattern.matcher(file.name)
            if (
                file.isFile && match.matches() &&
                match.group(1) !in widgetReferenced
            ) file.delete()
        }
    }

    /**
     * Widgets always pass; every other item needs its file, a known size equal to the file length
     * and, when verifyHash is set, a matching SHA-256. sha256!! cannot fail here because
     * mediaFileFor returns null without a hash.
     */
    private fun isPlaylistIntact(
        items: List<ScreenMedia>,
        verifyHash: Boolean,
    ): Boolean = items.all { item ->
        item.type == "widget" || mediaFileFor(item)?.let { file ->
            file.isFile &&
                item.sizeBytes?.let { file.length() == it } == true &&
                (!verifyHash || KioskSupport.matchesSha256(file, item.sha256!!))
        } == true
    }

    /**
     * leaseStart is the gate generation captured by the caller; after admission every exit goes
     * through failAttempt or finishAttempt so the connection is closed and the attempt recorded.
     */
    private fun downloadMedia(item: ScreenMedia, file: File, leaseStart: Long): Boolean {
        if (!tenantGate.isCurrent(leaseStart)) {
            lastFailure = "tenant_purge_pending"
            return false
        }
        // Without a declared size and hash the transfer could not be verified, so nothing is
        // requested.
        val expectedBytes = item.sizeBytes ?: run {
            lastFailure = "missing_media_size"; return false
        }
        val expectedHash = item.sha256 ?: run {
            lastFailure = "missing_media_hash"; return false
        }
        val temp = File(mediaDir, "${file.name}.part")
        // A part already as long as the full file cannot be resumed with a Range past its end, so
        // it is dropped and the download restarts at zero.
        if (temp.length() >= expectedBytes && temp.exists()) temp.delete()
        val resumeOffset = temp.length()
        // Example: a 100 MiB item with 40 MiB already in the part needs 60 + 128 = 188 MiB usable.
        val required = expectedBytes - resumeOffset + storageReserveBytes
        if (mediaDir.usableSpace < required) {
            lastFailure = "insufficient_storage"
            return false
        }
        // The key is lowercase hash plus size, so the same content at another URL shares one
        // budget entry.
        val artifactId = "${expectedHash.lowercase(Locale.ROOT)}:$expectedBytes"
        val budgetNow = System.currentTimeMillis()
        val admitted = synchronized(acquisitionBudget) {
            admit(artifactId, expectedBytes, budgetNow)
        }
        if (!admitted) {
            lastFailure = "media_acquisition_deferred"
            return false
        }
        var connection: HttpURLConnection? = null
        var attemptSucceeded = false
        // Set when the body overruns the declared size; the partial file is then useless.
        var discardPartial = false
        // Connect and read timeouts below are derived from this TransferBudget instead of being
        // fixed values.
        val budget = TransferBudget(SystemClock.elapsedRealtime())
        try {
            connection = URL(item.url).openConnection() as HttpURLConnection
            connection.apply {
                connectTimeout = budget.remainingTimeoutMs(15000, SystemClock.elapsedRealtime())
                readTimeout = budget.remainingTimeoutMs(30000, SystemClock.elapsedRealtime())
                instanceFollowRedirects = true
                // Identity encoding keeps the byte count and hash equal to the stored file; a
                // compressed reply is rejected below.
                setRequestProperty("Accept-Encoding", "identity")
                if (resumeOffset > 0) setRequestProperty("Range", "bytes=$resumeOffset-")
            }
            // Checked before responseCode opens the connection, so a non-https URL is never
            // requested; a usable part is kept.
            if (connection.url.protocol != "https") {
                return failAttempt(
                    connection, artifactId, attemptSucceeded, temp,
                    temp.length() >= expectedBytes,
                    "media_url_not_https",
                )
            }
            val status = connection.responseCode
            // Any other status keeps the part for a later resume unless it is already full length.
            if (status !in setOf(HttpURLConnection.HTTP_OK, HttpURLConnection.HTTP_PARTIAL)) {
                return failAttempt(
                    connection, artifactId, attemptSucceeded, temp,
                    temp.length() >= expectedBytes,
                    "media_http_$status",
                )
            }
            // validatedOffset, not resumeOffset, decides below whether the part is hashed and
            // appended to; a rejected Content-Range discards the part.
            val validatedOffset = try {
                ByteRanges.validateRange(
                    connection.getHeaderField("Content-Range"),
                    resumeOffset,
                    status,
                    expectedBytes,
                )
            } catch (ignored: IllegalArgumentException) {
                return failAttempt(
                    connection, artifactId, attemptSucceeded, temp, true,
                    "media_range_mismatch",
                )
            }
            val encoding = connection.getHeaderField("Content-Encoding")
            if (encoding != null && encoding != "identity") {
                return failAttempt(
                    connection, artifactId, attemptSucceeded, temp,
                    temp.length() >= expectedBytes,
                    "media_encoded_response",
                )
            }
            val digest = MessageDigest.getInstance("SHA-256")
            // The digest must cover the whole file, so bytes already on disk are hashed before the
            // new ones.
            if (validatedOffset > 0L) {
                temp.inputStream().use { existing ->
                    val buffer = ByteArray(64 * 1024)
                    while (true) {
                        budget.remainingTimeoutMs(30000, SystemClock.elapsedRealtime())
                        val read = existing.read(buffer)
                        if (read < 0) break
                        digest.update(buffer, 0, read)
                    }
                }
            }
            // The part is opened in append mode only for a nonzero offset; at zero any old content
            // is truncated.
            var written = validatedOffset
            connection.inputStream.use { input ->
                FileOutputStream(temp, validatedOffset > 0).use { output ->
                    val buffer = ByteArray(64 * 1024)
                    while (true) {
                        // The read timeout is recomputed before every read instead of being set
                        // once at connect time.
                        connection.readTimeout =
                            budget.remainingTimeoutMs(30000, SystemClock.elapsedRealtime())
                        val read = input.read(buffer)
                        budget.remainingTimeoutMs(30000, SystemClock.elapsedRealtime())
                        if (read < 0) break
                        written += read
                        // Checked before writing, so bytes beyond the declared size never reach
                        // the part; discardPartial makes the catch delete it. Example: expected
                        // 1000 with 990 written, a further 20-byte read overruns and the file is
                        // dropped.
                        if (written > expectedBytes) {
                            discardPartial = true
                            error("Media exceeds declared size")
                        }
                        digest.update(buffer, 0, read)
                        output.write(buffer, 0, read)
                    }
                    output.flush()
                }
            }
            // A short body keeps the part for resuming: expected 1000 but 600 written leaves a
            // 600-byte part, and the next call sends bytes=600-.
            if (written != expectedBytes) {
                return failAttempt(
                    connection, artifactId, attemptSucceeded, temp,
                    temp.length() >= expectedBytes,
                    "media_size_mismatch",
                )
            }
            // Lowercase hex, matching the lowercase hash mediaFileFor requires, so a plain string
            // compare suffices.
            val actualHash = digest.digest().joinToString("") { "%02x".format(it) }
            // A complete but wrong file is useless for resuming, so the part is always discarded.
            if (actualHash != expectedHash) {
                return failAttempt(
                    connection, artifactId, attemptSucceeded, temp, true,
                    "media_hash_mismatch",
                )
            }
            // The gate is checked before publishing, inside the rename and again afterwards. A
            // purge that starts at any of these points fails the attempt and deletes the part
            // file.
            if (!tenantGate.isCurrent(leaseStart)) {
                return failAttempt(
                    connection, artifactId, attemptSucceeded, temp, true,
                    "tenant_purge_pending",
                )
            }
            val vetoed = Ref.BooleanRef()
            when (
                KioskSupport.publishVerified(
                    source = temp,
                    target = file,
                    expectedSize = expectedBytes,
                    expectedSha = expectedHash,
                    // DeferredAction mode 1 renames only while leaseStart is current, under the
                    // cache lock. A veto makes publishVerified report RENAME_FAILED and sets this
                    // flag, which turns that result into tenant_purge_pending and forces the part
                    // file to be discarded.
                    rename = DeferredAction(this, leaseStart, vetoed) as (File, File) -> Boolean,
                )
            ) {
                // PUBLISHED falls through to the final gate check below.
                PublishResult.PUBLISHED -> Unit
                PublishResult.SIZE_MISMATCH -> return failAttempt(
                    connection, artifactId, attemptSucceeded, temp,
                    temp.length() >= expectedBytes,
                    "media_size_mismatch",
                )
                PublishResult.HASH_MISMATCH -> return failAttempt(
                    connection, artifactId, attemptSucceeded, temp, true,
                    "media_hash_mismatch",
                )
                PublishResult.RENAME_FAILED -> return failAttempt(
                    connection, artifactId, attemptSucceeded, temp,
                    vetoed.element || temp.length() >= expectedBytes,
                    if (vetoed.element) {
                        "tenant_purge_pending"
                    } else {
                        "media_rename_failed"
                    },
                )
            }
            if (!tenantGate.isCurrent(leaseStart)) {
                return failAttempt(
                    connection, artifactId, attemptSucceeded, temp, true,
                    "tenant_purge_pending",
                )
            }
            // The attempt is recorded as succeeded; the part is deleted only if it is still at
            // least full length.
            attemptSucceeded = true
            finishAttempt(connection, artifactId, attemptSucceeded, temp,
                temp.length() >= expectedBytes)
            return true
        } catch (error: Exception) {
            lastFailure = "media_download_${error.javaClass.simpleName}"
            finishAttempt(
                connection, artifactId, attemptSucceeded, temp,
                discardPartial || temp.length() >= expectedBytes,
            )
            return false
        } catch (error: Throwable) {
            finishAttempt(
                connection, artifactId, attemptSucceeded, temp,
                discardPartial || temp.length() >= expectedBytes,
            )
            throw error
        }
    }

    // Rolling hourly byte budget with a per-artifact attempt limit and cooldown.
    private fun admit(
        artifactId: String,
        size: Long,
        now: Long,
    ): Boolean {
        // Rejects a journal that is not usable, a negative clock, a key not of the form 64
        // lowercase hex, colon, size without leading zero, and sizes that are zero or above one
        // window's byte budget.
        if (!acquisitionBudget.usable || now < 0L ||
            !artifactId.matches(Regex("[a-f0-9]{64}:[1-9][0-9]*")) ||
            size <= 0L || size > acquisitionWindowBytes
        ) return false
        // A new window starts when none exists or an hour has passed; if the clock went back
        // before the epoch the window is kept. Example: an epoch at 10:00 keeps counting at 10:59
        // and resets at 11:00.
        if (acquisitionBudget.epoch < 0L ||
            now >= acquisitionBudget.epoch && now - acquisitionBudget.epoch >= acquisitionWindowMs
        ) {
            acquisitionBudget.epoch = now
            acquisitionBudget.budget = 0L
            acquisitionBudget.entries.clear()
        }
        // A new artifact gets a zeroed counter array unless 256 are already tracked in this
        // window.
        val entry = acquisitionBudget.entries[artifactId] ?: run {
            if (acquisitionBudget.entries.size >= maxTrackedArtifacts) return false
            LongArray(3).also { acquisitionBudget.entries[artifactId] = it }
        }
        // Index 0 counts admissions, at most four per window, and index 1 holds the end of the
        // cooldown. The budget test is written as budget > limit - size so the sum is never
        // formed: with 500 MiB charged, a 20 MiB item is refused because 500 > 492.
        if (entry[0] >= 4L || now < entry[1] ||
            acquisitionBudget.budget > acquisitionWindowBytes - size
        ) return false
        entry[0]++
        entry[1] = now + attemptCooldownMs
        // The full size is charged even when the attempt will only fetch the remainder of a part
        // file.
        acquisitionBudget.budget += size
        // Admission counts only if the journal is saved.
        return acquisitionBudget.persist()
    }

    // Closes the attempt; the partial file is removed only when [discard] is set.
    private fun finishAttempt(
        connection: HttpURLConnection?,
        artifactId: String,
        succeeded: Boolean,
        temp: File,
        discard: Boolean,
    ) {
        // recordAttempt gets the wall clock, the same time base admit uses.
        connection?.disconnect()
        acquisitionBudget.recordAttempt(
            System.currentTimeMillis(),
            artifactId,
            succeeded,
        )
        if (temp.exists() && discard) temp.delete()
    }

    /**
     * Like finishAttempt, but also stores the failure code and returns false so callers can return
     * its result directly.
     */
    private fun failAttempt(
        connection: HttpURLConnection?,
        artifactId: String,
        succeeded: Boolean,
        temp: File,
        discard: Boolean,
        failureCode: String,
    ): Boolean {
        lastFailure = failureCode
        finishAttempt(connection, artifactId, succeeded, temp, discard)
        return false
    }

    /**
     * The name depends only on hash and extension, so identical content from different URLs shares
     * one file. Returns null for a missing or non-lowercase hash, a missing size, sizes outside 1
     * byte to 256 MiB, and types other than video or image.
     */
    fun mediaFileFor(item: ScreenMedia): File? {
        val hash = item.sha256 ?: return null
        val size = item.sizeBytes ?: return null
        if (!hash.matches(Regex("[0-9a-f]{64}")) || size <= 0L || size > maxPlaylistBytes) {
            return null
        }
        // The video extension comes from the URL before any query: clip.MOV?t=1 gives mov, while
        // clip.mkv or a path without a usable extension gives mp4.
        val extension = when (item.type) {
            "video" -> item.url.substringBefore('?').substringAfterLast('.', "mp4").lowercase(Locale.ROOT).takeIf { it in setOf("mp4", "mov", "webm") } ?: "mp4"
            "image" -> "img"
            else -> return null
        }
        return File(mediaDir, "media-$hash.$extension")
    }

    /**
     * Size check only; no hash is computed, so this is cheap but does not prove the content.
     */
    @Synchronized
    fun existingMediaFile(item: ScreenMedia): File? {
        if (tenantGate.pending) return null
        val file = mediaFileFor(item) ?: return null
        return file.takeIf { it.isFile && item.sizeBytes?.let { expected -> it.length() == expected } == true }
    }

    /**
     * Non-widget items are always renderable here; their files are checked elsewhere.
     */
    private fun isItemRenderable(item: ScreenMedia): Boolean {
        if (item.type != "widget") return true
        val type = item.widgetType ?: return false
        // A missing config is treated as {}, so the snapshot key becomes type:{}.
        val config = item.widgetConfig ?: JSONObject()
        // Branches are tried in order, so a type listed both here and in embedTypes uses the
        // earlier rule; types fetching live data need a stored snapshot keyed by type and the
        // config's JSON text, and unknown types are never renderable.
        return when (type) {
            "clock", "countdown", "queue-board", "emergency-banner",
            "announcements" -> true
            "prayer-times", "weather", "currency", "rss" ->
                widgetPreferences.contains("$type:$config")
            "qr" -> !config.optString("text").isNullOrBlank()
            "poll" -> config.optString("options").split(',')
                .any { it.isNotBlank() }
            "menu-board", "kpi-board" -> PlaylistParser.parse(config.optString("items")).isNotEmpty()
            "touch-menu" -> PlaylistParser.parse(config.optString("items"))
                .any { !(it as JSONObject).optString("label").isNullOrBlank() }
            "scene" -> {
                // A scene qualifies only with at least one layer and every layer of kind text.
                val layers = config.optJSONArray("layers")
                layers != null && layers.length() > 0 && (0 until layers.length()).all {
                    layers.optJSONObject(it)?.optString("kind") == "text"
                }
            }
            in PlaylistParser.embedTypes -> widgetCache.isFresh(item)
            else -> false
        }
    }

    /**
     * All or nothing: a non-object entry or any non-widget entry whose metadata mediaFileFor
     * rejects makes the whole section empty.
     */
    private fun parseItems(array: JSONArray?): List<ScreenMedia> {
        if (array == null) return emptyList()
        return buildList {
            for (index in 0 until array.length()) {
                val item = array.optJSONObject(index) ?: return emptyList()
                val mediaId = item.optString("media_id").takeIf { it.isNotBlank() }
                val type = item.optString("type")
                val url = item.optString("url")
                // Defaults: duration 10 seconds, size kept only if positive, video limit kept only
                // within 2..600 (900 becomes null).
                val seconds = item.optLong("duration", 10)
                val sha256 = item.optString("sha256").takeIf { it.isNotBlank() }
                val sizeBytes = item.optLong("size_bytes", -1).takeIf { it > 0 }
                val posterUrl = item.optString("poster_url").takeIf { it.isNotBlank() }
                val widgetType = item.optString("widget_type").takeIf { it.isNotBlank() }
                val widgetConfig = item.optJSONObject("widget_config")
                val videoDurationLimit = item.optLong("video_duration_limit", 0)
                    .takeIf { it in 2..600 }
                if (type != "widget" && ScreenMedia(
                        mediaId, type, url, seconds, sha256, sizeBytes, posterUrl,
                        widgetType, widgetConfig, videoDurationLimit,
                    ).let(::mediaFileFor) == null
                )
                    return emptyList()
                add(ScreenMedia(
                    mediaId, type, url, seconds, sha256, sizeBytes,
                    posterUrl, widgetType, widgetConfig, videoDurationLimit,
                ))
            }
        }
    }

    /**
     * Pins items as future, then downloads what fits beside the current playlists. At most four
     * downloads are tried per call, the first failed download ends the call, and items that would
     * push the reserved total past 256 MiB are skipped.
     */
    fun prefetchItems(items: List<ScreenMedia>) {
        if (tenantGate.pending) { lastFailure = "tenant_purge_pending"; return }
        val generation = tenantGate.generation
        // One entry per target file, since items sharing a hash share a file.
        val unique = items.filter { it.type != "widget" }
            .mapNotNull { item -> mediaFileFor(item)?.let { item to it } }
            .distinctBy { (_, file) -> file.name }
        val reservedFiles = synchronized(this) {
            if (!tenantGate.isCurrent(generation)) {
                lastFailure = "tenant_purge_pending"; return
            }
            val priorFuture = futureItems
            // Future pins are saved before any download so pruning and .part cleanup already spare
            // them; a failed save restores the earlier pins.
            futureItems = items.distinctBy { it.cacheKey }
            if (!writeManifest(activeItems, previousItems, allowPending = false)) {
                futureItems = priorFuture
                lastFailure = "future_manifest_write_failed"; return
            }
            pruneUnreferencedFiles()
            (activeItems + previousItems)
                .mapNotNull(::mediaFileFor)
                .distinctBy { it.name }
        }
        // Bytes already on disk for the active and previous playlists count against the 256 MiB
        // reservation.
        var reserved = reservedFiles.sumOf { file ->
            if (file.isFile) file.length() else 0L
        }
        var downloadAttempts = 0
        for ((item, file) in unique) {
            if (!tenantGate.isCurrent(generation)) {
                lastFailure = "tenant_purge_pending"; return
            }
            // Files already held by the current playlists are neither downloaded nor charged
            // twice.
            if (reservedFiles.any { it.name == file.name }) continue
            // Example: with 200 MiB reserved, a 70 MiB item would reach 270 MiB and is skipped,
            // while a later 40 MiB item still fits.
            val nextReservation = reserved + item.sizeBytes!!
            if (nextReservation > maxPlaylistBytes) continue
            // The counter advances only for uncached items; once four attempts are used, further
            // uncached items are passed over without downloading.
            if (
                !isPlaylistCached(listOf(item)) && downloadAttempts++ < 4 &&
                !downloadMedia(item, file, generation)
            ) return
            // Items passed over for the attempt limit are still counted as reserved.
            reserved = nextReservation
        }
        synchronized(this) {
            if (!tenantGate.isCurrent(generation)) lastFailure = "tenant_purge_pending"
        }
    }

    /**
     * The generation is read before the checks and compared after them, so a purge during slow
     * hashing makes the result false. An empty list counts as cached when no purge is pending.
     */
    fun isPlaylistCached(items: List<ScreenMedia>): Boolean {
        if (tenantGate.pending) return false
        val generation = tenantGate.generation
        return items.all(::isCachedItem) && tenantGate.isCurrent(generation)
    }

    private fun isCachedItem(item: ScreenMedia): Boolean {
        if (item.type == "widget") return isItemRenderable(item)
        val file = mediaFileFor(item) ?: return false
        // Also fails when the item has no size, because the null comparison is not false.
        if (!file.isFile || item.sizeBytes?.let { file.length() != it } != false) {
            return false
        }
        val stamp = file.length() to file.lastModified()
        // Same length and modification time as at the last successful hash, so the file is
        // accepted without rereading it.
        if (synchronized(this) { fileStamps[file.name] } == stamp) return true
        // The lock is not held while hashing; only the stamp map is guarded.
        return if (KioskSupport.matchesSha256(file, item.sha256!!)) {
            synchronized(this) { fileStamps[file.name] = stamp }
            true
        } else {
            false
        }
    }

    /**
     * Compares cache keys in order and checks files by size only, without hashing.
     */
    @Synchronized
    fun isSameAsActive(items: List<ScreenMedia>): Boolean {
        if (tenantGate.pending) return false
        return items.isNotEmpty() &&
            items.map { it.cacheKey } == activeItems.map { it.cacheKey } &&
            activeItems.all(::isItemRenderable) && isPlaylistIntact(activeItems, false)
    }

    /**
     * Verifies every active file by hash; if that fails the previous list is tried the same way,
     * and copies are returned so callers cannot change the stored lists.
     */
    @Synchronized
    fun getPlayableItems(): List<ScreenMedia> {
        if (tenantGate.pending) return emptyList()
        if (
            activeItems.isNotEmpty() && activeItems.all(::isItemRenderable) &&
            isPlaylistIntact(activeItems, true)
        ) {
            return activeItems.toList()
        }
        if (previousItems.isEmpty()) return emptyList()
        return if (
            previousItems.all(::isItemRenderable) &&
            isPlaylistIntact(previousItems, true)
        ) {
            previousItems.toList()
        } else {
            emptyList()
        }
    }

    /**
     * Downloads whatever the new playlist lacks outside the lock, then persists it as active under
     * the lock; the generation captured here is checked between items and before and after
     * persisting.
     */
    fun setItems(items: List<ScreenMedia>): Boolean {
        if (tenantGate.pending) { lastFailure = "tenant_purge_pending"; return false }
        val generation = tenantGate.generation
        lastFailure = null
        if (items.any { it.type != "widget" && mediaFileFor(it) == null }) {
            lastFailure = "invalid_media_metadata"; return false
        }
        // Total declared size, with sizeless widget items counted as zero, must stay within 256
        // MiB.
        if (items.sumOf { it.sizeBytes ?: 0L } > maxPlaylistBytes) {
            lastFailure = "playlist_exceeds_256mb"; return false
        }
        // Only .part files for this playlist or the future pins survive; other partial downloads
        // are deleted.
        val staged = sequenceOf(*items.toTypedArray(), *futureItems.toTypedArray()).mapNotNull {
            mediaFileFor(it)?.name?.plus(".part")
        }.toHashSet()
        val partNames = Pattern.compile("media-[0-9a-f]{64}\\.(mp4|mov|webm|img)\\.part")
        mediaDir.listFiles()?.forEach { candidate ->
            if (candidate.isFile && partNames.matcher(candidate.name).matches() && candidate.name !in staged) {
                candidate.delete()
            }
        }
        for (item in items) {
            if (!tenantGate.isCurrent(generation)) {
                lastFailure = "tenant_purge_pending"; return false
            }
            if (item.type == "widget") continue
            val file = mediaFileFor(item) ?: run {
                lastFailure = "invalid_media_metadata"; return false
            }
            // A file already present is accepted only after a full hash check.
            val ready = file.isFile &&
                item.sizeBytes?.let { file.length() == it } == true &&
                KioskSupport.matchesSha256(file, item.sha256!!)
            if (ready) continue
            // downloadMedia has already set lastFailure.
            if (!downloadMedia(item, file, generation)) return false
        }
        // Renderability is measured before persisting but reported only after, so a playlist
        // waiting for a widget snapshot is still saved as active while the call returns false.
        val renderable = items.all(::isItemRenderable)
        val persisted = synchronized(this) {
            when {
                !tenantGate.isCurrent(generation) -> {
                    lastFailure = "tenant_purge_pending"
                    false
                }
                // A size-only recheck under the lock catches files removed or truncated since
                // download.
                !isPlaylistIntact(items, false) -> {
                    lastFailure = "media_integrity_changed"
                    false
                }
                else -> persistItems(items)
            }
        }
        if (!persisted) return false
        return synchronized(this) {
            when {
                !tenantGate.isCurrent(generation) -> {
                    lastFailure = "tenant_purge_pending"
                    false
                }
                !renderable -> {
                    lastFailure = "widget_waiting_for_offline_snapshot"
                    false
                }
                else -> true
            }
        }
    }

    /**
     * The fallback becomes the old active list unless the same playlist is applied again. Example:
     * with active A and previous P, setting B gives active B, previous A; setting B again keeps
     * previous A.
     */
    private fun persistItems(items: List<ScreenMedia>): Boolean {
        // Re-applying the active playlist keeps the older fallback instead of duplicating it.
        val previous = if (items.map { it.cacheKey } == activeItems.map { it.cacheKey }) {
            previousItems
        } else {
            activeItems
        }
        // In-memory lists change only after the manifest write succeeds.
        val state = if (
            writeManifest(items.toList(), previous, allowPending = false)
        ) {
            PlaybackState(items.toList(), previous)
        } else {
            null
        } ?: run {
            lastFailure = "manifest_write_failed"
            return false
        }
        activeItems = state.active
        previousItems = state.previous
        // Pruning runs against the new lists, so files only the dropped fallback used are deleted.
        pruneUnreferencedFiles()
        return true
    }

    /**
     * Returns whatever requestSwitch reports for the request; the block handed to it clears the
     * in-memory lists before answering.
     */
    @Synchronized
    fun resetState(): Boolean {
        val reset = tenantGate.requestSwitch {
            activeItems = emptyList()
            previousItems = emptyList()
            futureItems = emptyList()
            fileStamps.clear()
            // Counts as recorded if either pending record reached storage anyway.
            pendingFile.exists() || preferences.getBoolean("pending", false)
        }
        // Cleared again whether or not requestSwitch ran the block, so the lists are empty
        // whenever this returns.
        activeItems = emptyList()
        previousItems = emptyList()
        futureItems = emptyList()
        fileStamps.clear()
        return reset
    }

    /**
     * Deletes every regular file in the media directory, not only canonical names; a subdirectory,
     * an undeletable file or an unreadable directory makes the result false.
     */
    private fun deleteMediaFiles(): Boolean {
        val files = mediaDir.listFiles() ?: return false
        var deleted = true
        for (file in files) {
            if (!file.isFile || !file.delete()) deleted = false
        }
        return deleted
    }
}
