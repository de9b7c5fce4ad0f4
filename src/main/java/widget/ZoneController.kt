/*
 * Runs one zone's playlist inside a black FrameLayout, showing each item as an image, a video or a
 * widget. playCurrent tears down the previous item's views, increments runCount as a token and
 * creates a fresh ZonePlaybackState before it starts loading. The callbacks it hands out carry
 * that token, and handleReady and handleFailure ignore any token that no longer equals runCount.
 * handleReady makes the item current, starts timing and schedules follow-up tasks, while
 * finishItem records a playback proof measured from startedAt.
 */
package widget

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.os.SystemClock
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.media3.ui.PlayerView
import com.lanleto.signage.R
import java.io.ByteArrayOutputStream
import java.net.HttpURLConnection
import java.net.URL
import offline.TimeoutAction
import tasks.RetryAction

class ZoneController(
    @JvmField val host: ZoneManager,
    @JvmField val zoneId: String,
    val items: List<ScreenMedia>,
    var label: String?,
    val sceneId: String,
) {
    @JvmField val container: FrameLayout = FrameLayout(host.activity).apply {
        setBackgroundColor(Color.BLACK)
    }
    @JvmField val imageView: ImageView = ImageView(host.activity).apply {
        scaleType = ImageView.ScaleType.FIT_CENTER
    }
    var videoView: PlayerView? = null
    @JvmField var videoPlayer: PlayerController? = null
    @JvmField var widgetView: WidgetRenderer? = null
    var cycleIndex = 0
    /**
     * Each playCurrent increments this, so callbacks captured in earlier runs fail the equality
     * check.
     */
    @JvmField var runCount = 0
    var state = ZonePlaybackState()
    @JvmField var currentItem: ScreenMedia? = null
    var currentIndex = 0
    /**
     * Zero means timing has not started, and finishItem resets it to zero.
     */
    var startedAt = 0L
    var durationMs = 0L

    init {
        // The image view is added first at full size, and the video view is later inserted at
        // index 0, beneath it.
        container.addView(imageView, FrameLayout.LayoutParams(-1, -1))
    }

    fun finishItem(clear: Boolean) {
        val item = currentItem
        // A playback is recorded only when timing started, a label is set and at least 1000 ms
        // elapsed. For example, starting at 5000 and finishing at 5800 gives 800 ms, so nothing is
        // recorded.
        if (item != null && startedAt != 0L) {
            val actualDuration = SystemClock.elapsedRealtime() - startedAt
            label?.let { realm ->
                if (actualDuration >= 1000L) {
                    host.proofs.recordPlayback(
                        realm, currentIndex, item, durationMs, actualDuration, sceneId,
                    )
                }
            }
        }
        startedAt = 0L
        // handleFailure passes false to keep currentItem, while playCurrent passes true to clear
        // it.
        if (clear) currentItem = null
    }

    fun next() {
        cycleIndex = (cycleIndex + 1) % items.size
        playCurrent()
    }

    fun playCurrent() {
        if (host.released || items.isEmpty()) return
        finishItem(clear = true)
        // Callbacks compare this token with runCount later, so a callback from a previous run
        // holds a smaller number and is dropped.
        val token = ++runCount
        val state = ZonePlaybackState()
        this.state = state
        val item = items[cycleIndex % items.size]

        // The old widget renderer is released and detached, whereas the image and video views are
        // only hidden and reused.
        widgetView?.let { renderer ->
            renderer.release()
            container.removeView(renderer.root)
        }
        widgetView = null
        imageView.visibility = View.INVISIBLE
        videoView?.visibility = View.INVISIBLE
        videoPlayer?.stop()

        // Images load on the worker executor through ZoneTask, and unknown types fail immediately
        // through handleFailure.
        when (item.type) {
            "image" -> host.worker.execute(ZoneTask(this, item, host, token, state))
            "video" -> try {
                // The player view and controller are created for the first video only and are
                // reused for later videos in this zone.
                if (videoView == null) {
                    val view = LayoutInflater.from(host.activity)
                        .inflate(R.layout.native_player, container, false) as PlayerView
                    videoView = view
                    container.addView(view, 0, FrameLayout.LayoutParams(-1, -1))
                    val player = PlayerController(host.activity)
                    player.attachView(view)
                    videoPlayer = player
                }
                videoView?.visibility = View.VISIBLE
                val existing = host.store.existingMediaFile(item)
                // A cached file plays through its file URI; otherwise the remote url is used.
                val sourceString = existing?.toURI()?.toString() ?: item.url
                // The third argument is true only when this video is the sole item and has no
                // limit. A limit given in seconds is passed in milliseconds, so 30 becomes 30000.
                videoPlayer?.let { player -> PlayerController.playWithDefaults(
                    player,
                    sourceString,
                    items.size == 1 && item.videoDurationLimitSeconds == null,
                    item.videoDurationLimitSeconds?.times(1000L),
                    ReadyAction(token, 1, state, item, this, host),
                    DeferredAction2(token, 1, this),
                    ZoneStartAction(token, this, host, state, item),
                    PlaybackErrorHandler(token, 1, state, item, this, host),
                    0,
                ) }
                // A ZoneTask carrying the same token is posted 25 seconds later.
                host.ui.postDelayed(ZoneTask(token, this, host, state, item), 25_000L)
            } catch (_: Exception) {
                handleFailure(token, this, host, state, item)
            }

            "widget" -> {
                // widgetView is set before rendering so that the next playCurrent can release this
                // renderer.
                val renderer = WidgetRenderer(host.activity).also { widgetView = it }
                container.addView(renderer.root, FrameLayout.LayoutParams(-1, -1))
                renderer.renderWidget(
                    item,
                    ReadyAction(token, 0, state, item, this, host) as () -> Unit,
                    PlaybackErrorHandler(token, 0, state, item, this, host),
                )
            }

            else -> handleFailure(token, this, host, state, item)
        }
    }

    fun startTiming() {
        // Timing starts at most once per item: only when host.paused is set, state.ready is true, an
        // item is current and startedAt is still zero.
        if (!host.paused || !state.ready || currentItem == null || startedAt != 0L) return
        // A non-positive duration leaves startedAt at zero, so a later call can try again.
        val actualDuration = host.onReady().toLong()
        if (actualDuration <= 0L) return
        durationMs = actualDuration
        startedAt = SystemClock.elapsedRealtime()
    }

    // Uses the cached file when it is small enough, otherwise downloads over HTTPS (capped at 16 MiB).
    fun loadBitmap(item: ScreenMedia): Bitmap? {
        // Cached files over 16,777,216 bytes are skipped, and the item is downloaded instead.
        val bytes = host.store.existingMediaFile(item)
            ?.takeIf { it.length() <= 16_777_216L }
            ?.readBytes()
            ?: run {
                val connection = URL(item.url).openConnection() as HttpURLConnection
                try {
                    connection.connectTimeout = 12_000
                    connection.readTimeout = 20_000
                    // openConnection does not connect, so a non-HTTPS url returns null before
                    // responseCode makes a request, and the finally block still runs.
                    if (connection.url.protocol != "https") return null
                    val status = connection.responseCode
                    if (status !in 200..299) return null
                    connection.inputStream.use { input ->
                        val output = ByteArrayOutputStream()
                        val buffer = ByteArray(8 * 1024)
                        while (true) {
                            val read = input.read(buffer)
                            if (read < 0) break
                            // Returning from inside use closes the stream, and the finally block
                            // still disconnects.
                            if (output.size() + read > 16_777_216) return null
                            output.write(buffer, 0, read)
                        }
                        output.toByteArray()
                    }
                } finally {
                    connection.disconnect()
                }
            }
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
        var scale = 1
        // Division rounds down. A 5000x3000 image gives 2500 at scale 2, still over 2400, so scale
        // becomes 4 (1250x750). A 4801 px side stops at 2, since 4801/2 is 2400.
        while (
            bounds.outWidth / scale > 2400 ||
            bounds.outHeight / scale > 2400
        ) {
            scale *= 2
        }
        val options = BitmapFactory.Options().apply { inSampleSize = scale }
        // decodeByteArray returns null for undecodable data, and that null becomes the result.
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.size, options)
    }

    companion object {
        @JvmStatic
        fun handleFailure(index: Int, controller: ZoneController, host: ZoneManager, state: ZonePlaybackState, item: ScreenMedia) {
            // Stale tokens and repeat failures are ignored; state.failed makes only the first failure
            // of a run count.
            if (host.released || index != controller.runCount || state.failed) return
            // Setting failed first blocks both a second failure and a late handleReady for this
            // run.
            state.failed = true
            state.ready = false
            state.retryArmed = false
            state.changes += 1
            // The time played so far is recorded as a proof, but currentItem stays set.
            controller.finishItem(clear = false)
            controller.videoPlayer?.stop()
            PlayerSync.logger.appendLog(
                host.activity,
                "error",
                "zone " + controller.zoneId + " " + item.type + " failed",
            )
            // A retry carrying the same token is posted after 2 seconds.
            host.ui.postDelayed(RetryAction(host, index, controller, 4), 2_000L)
        }

        @JvmStatic
        fun handleReady(index: Int, controller: ZoneController, host: ZoneManager, state: ZonePlaybackState, item: ScreenMedia) {
            if (host.released || index != controller.runCount || state.failed) return
            state.ready = true
            state.retryArmed = false
            state.changes += 1
            // playCurrent clears currentItem, so only a repeated ready within one run reaches this
            // branch, and it only retries startTiming.
            if (controller.currentItem != null) {
                controller.startTiming()
                return
            }
            controller.currentItem = item
            // Reduced modulo the list size, so cycleIndex 5 with 3 items gives 2.
            controller.currentIndex = controller.cycleIndex % controller.items.size
            controller.startTiming()
            host.onTimeout()
            host.ui.postDelayed(TimeoutAction(host, index, controller), 60_000L)
            if (item.type != "video") {
                // Non-video items get a MainActivityRunnable after item.seconds, so 10 becomes
                // 10000 ms. Videos get none here.
                host.ui.postDelayed(MainActivityRunnable(index, 4, controller), item.seconds * 1000L)
            }
        }
    }
}
