/*
 * Turns one ScreenMedia widget description into Android views inside a single FrameLayout root,
 * choosing a branch by widgetType and reading its settings from a JSON config. Each branch either
 * finishes synchronously or hands work to background threads, player callbacks or WebView
 * callbacks, which must end by calling exactly one of the supplied onReady or onError. Web widgets
 * share a WebView, a 30-second watchdog and a network callback, and all of them end in
 * showCachedWebView when the live page cannot be used. Fetched text is cached per widget type and
 * config, and is saved only while PlayerSync.lastCheck still equals the value read before the
 * fetch. release() tears all of this down, and the released flag stops late callbacks from adding
 * views or writing cache.
 */
package widget

import android.animation.ObjectAnimator
import android.content.Context
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.ConnectivityManager
import android.os.Handler
import android.os.Looper
import android.util.AtomicFile
import android.view.Gravity
import android.view.LayoutInflater
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.media3.ui.PlayerView
import callbacks.OverlayTimeout
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import com.lanleto.signage.R
import java.net.URLEncoder
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.atomic.AtomicBoolean
import java.util.regex.Pattern
import kotlin.jvm.internal.Ref
import org.json.JSONArray
import org.json.JSONObject
import tasks.TextRenderTask

/**
 * Holds the resources of one rendered widget, so each renderer is expected to render once and then
 * be released.
 */
class WidgetRenderer(private val context: Context) {
    /**
     * Every branch attaches its views here, and later children draw over earlier ones.
     */
    @JvmField val root = FrameLayout(context).apply { setBackgroundColor(Color.rgb(11, 15, 26)) }
    /**
     * Set by loadWebUrl and cleared by showCachedWebView or release, so it refers only to a live
     * page.
     */
    @JvmField var webView: WebView? = null
    private var pollTask: TextRenderTask? = null
    /**
     * The watchdog posted on handler. finishLoad and release remove it and then null it so that it
     * cannot fire later.
     */
    @JvmField var webTimeout: Runnable? = null
    private var connectivityManager: ConnectivityManager? = null
    /**
     * Kept together with connectivityManager only when registration succeeded, so that release()
     * can unregister it.
     */
    private var networkCallback: ConnectivityRetry? = null
    private var videoPlayer: PlayerController? = null
    private var scene: ScreenOverlay? = null
    /**
     * Volatile because worker threads read it in saveCachedText and showCachedWebView after
     * release() sets it on another thread.
     */
    @Volatile @JvmField var released = false
    @JvmField val handler = Handler(Looper.getMainLooper())

    /**
     * Early exits use "return onError(...)", so a failed check ends the branch. Some checks run
     * after views were already added, which leaves those views in root.
     */
    fun renderWidget(item: ScreenMedia, onReady: () -> Unit, onError: (String) -> Unit) {
        // A missing config becomes an empty object, so every opt* call below falls back to its
        // default.
        val c = item.widgetConfig ?: JSONObject()
        when (item.widgetType) {
            "image-text", "video-bg-text" -> {
                val video = item.widgetType == "video-bg-text"
                val mediaUrl = c.optString(if (video) "videoUrl" else "imageUrl")
                // optString gives "" for a missing key, so an absent URL fails the https prefix
                // check.
                if (!mediaUrl.startsWith("https://") || mediaUrl.length > 2048) return onError("invalid scene media URL")
                val textView = TextView(context).apply { setTextColor(Color.WHITE); textSize = 36f; gravity = Gravity.CENTER; setShadowLayer(8f,2f,2f,Color.BLACK); setBackgroundColor(Color.argb(100,0,0,0)); setPadding(24,24,24,24) }
                // The headline is capped at 160 characters and the subtitle at 240 before they are
                // joined with a newline.
                val headline = c.optString("headline").take(160)
                val subtitle = c.optString("subtitle").take(240)
                textView.text = headline + "\n" + subtitle
                if (video) {
                    try {
                        // root is passed only so the layout params inflate correctly. attachToRoot
                        // is false, so the view is added explicitly on the next line.
                        val view = LayoutInflater.from(context).inflate(R.layout.native_player, root, false) as PlayerView
                        root.addView(view, FrameLayout.LayoutParams(-1,-1))
                        // Storing the player in videoPlayer lets release() free it. The text
                        // animation and onReady run only from the ready callback, not at once.
                        PlayerController.playWithDefaults(PlayerController(context).also { it.attachView(view); videoPlayer = it }, mediaUrl,true,null,{ animateText(textView, c); onReady() },null,null,ErrorForwarder(this, 0, onError),0x54)
                    } catch (e: Exception) { return onError("scene video ${e.javaClass.simpleName}") }
                } else {
                    val imageView = ImageView(context).apply { scaleType = ImageView.ScaleType.CENTER_CROP }
                    root.addView(imageView, FrameLayout.LayoutParams(-1,-1))
                    // The image download runs on its own thread, and the text view and config are
                    // passed along with it.
                    Thread(SceneImageTask(mediaUrl, this, imageView, onReady, textView, c, onError)).start()
                }
                // Only "top" and "center" are recognised, and any other value places the text at
                // the bottom.
                val gravity = when (c.optString("position")) { "top" -> Gravity.TOP; "center" -> Gravity.CENTER; else -> Gravity.BOTTOM }
                // The text is added after the media view, so it draws above the image or video.
                root.addView(textView, FrameLayout.LayoutParams(-1,-2,gravity))
            }
            "queue-board", "menu-board", "emergency-banner", "announcements", "kpi-board" -> renderBoard(item.widgetType!!, c, onReady, onError)
            "google-calendar" -> {
                val src = c.optString("calendarId").take(300)
                // Everything except letters, underscore, slash and hyphen is stripped. For
                // example, "America/New York" becomes "America/NewYork".
                val tz = c.optString("timezone", "Asia/Riyadh").replace(Regex("[^A-Za-z_\\/-]"), "").take(80)
                if (src.isBlank()) return onError("calendar id missing")
                // Both query values are URL-encoded, so a calendar id containing "@" or "#" cannot
                // break the query string.
                loadWebUrl(item,"https://calendar.google.com/calendar/embed?src=${URLEncoder.encode(src,"UTF-8")}&ctz=${URLEncoder.encode(tz,"UTF-8")}&mode=AGENDA&showTitle=0&showPrint=0",onReady,onError)
            }
            "youtube" -> {
                // matches() needs the whole string to fit, so the id must be exactly 11 characters
                // from the set.
                val id = c.optString("videoId"); if (!Pattern.compile("[A-Za-z0-9_-]{11}").matcher(id).matches()) return onError("invalid YouTube id")
                // Sound plays only when mute is the string "false", or a JSON boolean false, which
                // optString turns into "false". Anything else, including a missing key, mutes.
                val mute = if (c.optString("mute") == "false") 0 else 1
                // The id is repeated as the playlist value together with loop=1, which is how the
                // embed loops a single video.
                loadWebUrl(item,"https://www.youtube-nocookie.com/embed/$id?autoplay=1&controls=0&playsinline=1&mute=$mute&loop=1&playlist=$id",onReady,onError)
            }
            "vimeo" -> {
                // A Vimeo id must be 5 to 15 digits and nothing else.
                val id = c.optString("videoId"); if (!Pattern.compile("[0-9]{5,15}").matcher(id).matches()) return onError("invalid Vimeo id")
                val mute = if (c.optString("mute") == "false") 0 else 1
                loadWebUrl(item,"https://player.vimeo.com/video/$id?autoplay=1&muted=$mute&loop=1&background=1",onReady,onError)
            }
            "google-slides" -> {
                val id = c.optString("presentationId"); if (!Pattern.compile("[A-Za-z0-9_-]{10,100}").matcher(id).matches()) return onError("invalid Slides id")
                // The delay is clamped to 1 to 60 seconds, so 200 becomes 1000 and 90000 becomes
                // 60000.
                val delay = c.optInt("delayMs",5000).coerceIn(1000,60000)
                loadWebUrl(item,"https://docs.google.com/presentation/d/$id/embed?start=true&loop=true&delayms=$delay",onReady,onError)
            }
            "microsoft-stream","canva","grafana","power-bi","looker-studio","tableau","sharepoint","web" -> {
                // These types pass their URL through unchanged, and loadWebUrl applies the https
                // and length check.
                loadWebUrl(item,c.optString("url"),onReady,onError)
            }
            "map" -> {
                // NaN defaults let a missing coordinate be told apart from a real 0.
                val lat = c.optDouble("lat", Double.NaN); val lon = c.optDouble("lon", Double.NaN)
                if (lat.isNaN() || lon.isNaN() || lat !in -90.0..90.0 || lon !in -180.0..180.0) return onError("invalid map location")
                // The box shrinks as zoom grows. Zoom 15 gives a delta of 0.05°, zoom 2 gives
                // 0.18° and zoom 19 gives 0.01°.
                val zoom = c.optInt("zoom",15).coerceIn(2,19); val delta = (20 - zoom) * .01
                // %2C is an encoded comma, and the order is min lon, min lat, max lon, max lat.
                val box = "${lon-delta}%2C${lat-delta}%2C${lon+delta}%2C${lat+delta}"
                loadWebUrl(item,"https://www.openstreetmap.org/export/embed.html?bbox=$box&layer=mapnik&marker=$lat%2C$lon",onReady,onError)
            }
            "instagram" -> {
                // Trailing slashes are trimmed so that "/embed" is appended after exactly one
                // slash, for example ".../p/abc/" becomes ".../p/abc/embed".
                val post = c.optString("postUrl").trimEnd('/')
                // The full match allows only https, an optional www, a /p/ or /reel/ path and one
                // id segment, with no query string.
                if (!Pattern.compile("https://(www\\.)?instagram\\.com/(p|reel)/[A-Za-z0-9_-]+").matcher(post).matches()) return onError("invalid Instagram post")
                loadWebUrl(item,"$post/embed",onReady,onError)
            }
            "qr" -> {
                val text = c.optString("text").take(1200); if (text.isBlank()) return onError("QR content missing")
                val layout = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL; gravity = Gravity.CENTER }
                val image = ImageView(context).apply { scaleType = ImageView.ScaleType.FIT_CENTER; setBackgroundColor(Color.WHITE) }
                // Height 0 with weight 1 makes the image fill whatever space the caption leaves.
                layout.addView(image, LinearLayout.LayoutParams(-1,0,1f))
                val caption = c.optString("caption")
                if (caption.isNotBlank()) layout.addView(createTextView().apply { setText(caption.take(100)); textSize = 28f }, LinearLayout.LayoutParams(-1,-2))
                root.addView(layout, FrameLayout.LayoutParams(-1,-1))
                try {
                    val size = 600; val matrix = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size, size)
                    // Pixels are row-major, so index i maps to x = i % 600 and y = i / 600. For
                    // example, i = 601 is (1,1).
                    val pixels = IntArray(size * size) { i -> if (matrix.get(i % size, i / size)) Color.BLACK else Color.WHITE }
                    image.setImageBitmap(Bitmap.createBitmap(pixels, size, size, Bitmap.Config.ARGB_8888))
                    // onReady runs only after the bitmap is set. An encoding failure reports an
                    // error while the empty layout stays in root.
                    onReady()
                } catch (e: Exception) { onError("QR ${e.javaClass.simpleName}") }
            }
            "scene" -> {
                // The overlay is stored in scene so that release() can mark it destroyed and free
                // its players.
                val sceneController = ScreenOverlay(context).also { scene = it }
                val canvas = sceneController.container
                root.addView(canvas, FrameLayout.LayoutParams(-1,-1))
                canvas.setBackgroundColor(ScreenOverlay.parseColorOrDefault(Color.BLACK, c.optString("background")))
                val layers = c.optJSONArray("layers") ?: return onError("scene layers missing")
                // Both a missing array and a count outside 1..20 give the same message.
                if (layers.length() !in 1..20) return onError("scene layers missing")
                // One flag is shared by every layer's ready path and by the timeout below.
                val sceneStarted = AtomicBoolean(false)
                var usable = 0; var videos = 0
                for (i in 0 until layers.length()) {
                    val layer = layers.optJSONObject(i) ?: continue; val kind = layer.optString("kind"); val value = layer.optString("value").take(2048)
                    // Position and size are percentages of the canvas, clamped to 0..100 and
                    // 1..100, with defaults of 0, 0, 50 and 20.
                    val left=layer.optDouble("x",0.0).coerceIn(0.0,100.0); val top=layer.optDouble("y",0.0).coerceIn(0.0,100.0)
                    val width=layer.optDouble("width",50.0).coerceIn(1.0,100.0); val height=layer.optDouble("height",20.0).coerceIn(1.0,100.0)
                    // At most two video layers are played per scene
                    if (kind !in setOf("text","image","video") || value.isBlank() || (kind != "text" && !value.startsWith("https://")) || (kind == "video" && ++videos > 2)) continue
                    // A layer gets here only if its kind is text, image or video, its value is not
                    // blank and any non-text value is https. Because of short-circuiting, videos
                    // is incremented only for video layers, and a third one is skipped.
                    usable++
                    val holder = FrameLayout(context); canvas.addView(holder); canvas.addOnLayoutChangeListener(PercentLayoutListener(sceneController,holder,width,height,left,top))
                    when (kind) {
                        "image" -> {
                            val image = ImageView(context).apply { scaleType = ImageView.ScaleType.CENTER_CROP }
                            holder.addView(image, FrameLayout.LayoutParams(-1,-1))
                            // Each image layer loads on its own thread and receives the shared
                            // started flag.
                            Thread(ImageLoadTask2(value,sceneController,image,layer,sceneStarted,onReady)).start()
                        }
                        "video" -> try {
                            val view = LayoutInflater.from(context).inflate(R.layout.native_player, holder, false) as PlayerView
                            holder.addView(view, FrameLayout.LayoutParams(-1,-1))
                            // Adding the player to animations lets release() free every layer
                            // player.
                            val layerPlayer = PlayerController(context).also { it.attachView(view); sceneController.animations += it }
                            PlayerController.playWithDefaults(layerPlayer, value,true,null,AnimateOnceTask(sceneController,view,layer,sceneStarted,onReady),null,null,MessageFormatter(5,sceneController),0x54)
                        } catch (exception: Exception) { PlayerSync.logger.appendLog(context,"error","scene video ${exception.javaClass.simpleName}") }
                        "text" -> {
                            val text = TextView(context).apply {
                                // The font size defaults to 48 and is clamped to 12..200. An
                                // unparsable colour falls back to white.
                                setText(value); setTextColor(ScreenOverlay.parseColorOrDefault(Color.WHITE,layer.optString("color"))); textSize = layer.optDouble("fontSize",48.0).coerceIn(12.0,200.0).toFloat(); gravity = Gravity.CENTER
                            }
                            // Text layers need no loading, so they report readiness at once
                            // through the shared flag.
                            holder.addView(text, FrameLayout.LayoutParams(-1,-1)); ScreenOverlay.animateTransition(text,layer.optString("animation")); ScreenOverlay.runOnce(sceneController,sceneStarted,onReady)
                        }
                    }
                }
                // Skipped layers still leave the canvas in root when this error fires.
                if (usable == 0) return onError("scene has no usable layer")
                // After 25 seconds the timeout runs on the scene's own handler with the same
                // started flag and onError.
                sceneController.handler.postDelayed(OverlayTimeout(sceneController, sceneStarted, onError, 9), 25000L)
            }
            "wall-tile" -> {
                val src = c.optString("src"); if (!src.startsWith("https://")) return onError("wall media URL missing")
                // The grid is 1..8 in each direction, and the cell is clamped into it. For
                // example, rows = 3 with row = 5 gives row 2.
                val rows = c.optInt("rows",2).coerceIn(1,8); val cols = c.optInt("cols",2).coerceIn(1,8); val row = c.optInt("row",0).coerceIn(0,rows-1); val col = c.optInt("col",0).coerceIn(0,cols-1)
                val holder = FrameLayout(context); root.addView(holder, FrameLayout.LayoutParams(-1,-1))
                // The scaling is recomputed on every layout pass of the holder, using the grid
                // size and this cell.
                holder.addOnLayoutChangeListener(TileScaleListener(holder,cols,rows,col,row))
                if (c.optString("kind") == "video") {
                    try {
                        val view = LayoutInflater.from(context).inflate(R.layout.native_player, holder, false) as PlayerView
                        // The player is stored in videoPlayer, so release() frees it.
                        holder.addView(view); PlayerController.playWithDefaults(PlayerController(context).also { it.attachView(view); videoPlayer = it }, src,true,null,onReady,null,null,MessageFormatter(1,onError),0x54)
                    } catch (e: Exception) { onError("wall video ${e.javaClass.simpleName}") }
                } else {
                    // FIT_XY stretches the image, so the listener's scaling decides which part
                    // shows in this tile.
                    val image = ImageView(context).apply { scaleType = ImageView.ScaleType.FIT_XY }; holder.addView(image)
                    Thread(WidgetImageTask(src,this,image,onReady,onError,1)).start()
                }
            }
            "touch-menu", "poll" -> {
                val container = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL; gravity = Gravity.CENTER; setPadding(24,24,24,24) }
                val titleView = createTextView().apply { textSize = 30f }
                // A poll shows "question" and a touch menu shows "title", each capped at 160
                // characters.
                titleView.text = c.optString(if (item.widgetType == "poll") "question" else "title").take(160)
                container.addView(titleView, LinearLayout.LayoutParams(-1,-2)); root.addView(container, FrameLayout.LayoutParams(-1,-1))
                // Poll options are comma-separated, trimmed, with empties dropped, up to 12. For
                // example, "Yes, No,," gives [Yes, No].
                val choices = if (item.widgetType == "poll") c.optString("options").split(",").map(String::trim).filter(String::isNotEmpty).take(12) else {
                    // Menu items arrive as a JSON string, and unparsable text becomes an empty
                    // array, so it ends in the error below.
                    val jsonItems = try { JSONArray(c.optString("items")) } catch (e: Exception) { JSONArray() }
                    (0 until minOf(jsonItems.length(), 12)).mapNotNull { jsonItems.optJSONObject(it)?.optString("label")?.takeIf(String::isNotBlank) }
                }
                // The title view is already attached when this error fires.
                if (choices.isEmpty()) return onError("interactive choices missing")
                // Every button receives the same preferences store for recording choices.
                val votes = context.getSharedPreferences("lanleto_widget_votes", Context.MODE_PRIVATE)
                choices.forEach { choice -> container.addView(Button(context).apply {
                    text = choice.take(100); textSize = 22f
                    setOnClickListener(PollOptionClickListener(item.widgetType, c, choice, votes, titleView, this@WidgetRenderer))
                }, LinearLayout.LayoutParams(-1,0,1f)) }
                // Interactive widgets are ready as soon as their buttons exist.
                onReady()
            }
            "clock", "countdown" -> { val textView = createTextView(); root.addView(textView, FrameLayout.LayoutParams(-1,-1)); pollTask = TextRenderTask(this,textView,item,c); pollTask?.run(); onReady() }
            "rss", "weather" -> {
                val textView = createTextView(); root.addView(textView, FrameLayout.LayoutParams(-1,-1))
                // The key is the type plus the config's JSON text, so any config change uses a new
                // cache entry. The generation is read under the same lock that saveCachedText
                // uses.
                val key = "${item.widgetType}:$c"; val prefs = context.getSharedPreferences("lanleto_widget_cache", Context.MODE_PRIVATE); val cached = prefs.getString(key,null); val generation = synchronized(PlayerSync.guard) { PlayerSync.lastCheck }
                // Cached text is shown at once, and the fetch still starts to refresh it.
                if (cached != null) { textView.text = cached; onReady() }
                // The fetch task receives the generation so that its result can be checked by
                // saveCachedText.
                Thread(WidgetFetchTask(item,c,this,prefs,key,generation,textView,cached,onReady,onError)).start()
            }
            "currency", "prayer-times" -> {
                val textView = createTextView().apply { textSize = 28f }; root.addView(textView, FrameLayout.LayoutParams(-1,-1))
                val key = "${item.widgetType}:$c"; val prefs = context.getSharedPreferences("lanleto_widget_cache", Context.MODE_PRIVATE); val cached = prefs.getString(key,null); val generation = synchronized(PlayerSync.guard) { PlayerSync.lastCheck }
                if (cached != null) { textView.text = cached; onReady() }
                // Unlike the branch above, this one passes the type string rather than the item.
                Thread(WidgetFetchTask(item.widgetType!!,c,this,prefs,key,generation,textView,cached,onReady,onError)).start()
            }
            else -> onError("unsupported widget ${item.widgetType}")
        }
    }

    /** Stores fetched widget text only while the generation it was fetched for is still current. */
    fun saveCachedText(preferences: SharedPreferences, key: String, value: String, generation: Long) {
        // Comparing and writing under PlayerSync.guard keeps lastCheck from changing between the
        // check and the write.
        synchronized(PlayerSync.guard) {
            // A result fetched for an older generation, or one arriving after release, is dropped.
            if (generation == PlayerSync.lastCheck && !released) {
                // apply() writes asynchronously, so the lock covers only the in-memory edit.
                preferences.edit().putString(key, value).apply()
            }
        }
    }

    /**
     * Builds one text block for board types. The default branch serves menu and KPI boards.
     */
    private fun renderBoard(type: String, c: JSONObject, onReady: () -> Unit, onError: (String) -> Unit) {
        // Queue numbers use larger text than the other boards.
        val text = createTextView().apply { textSize = if (type == "queue-board") 48f else 30f }
        val result = when (type) {
            "queue-board" -> c.optString("title","الدور الحالي").take(100) + "\n\n" +
                c.optString("current","—").take(24) + "\nالكاونتر " +
                c.optString("counter","—").take(16) + "\n\nالتالي: " + c.optString("next").take(160)
            "announcements" -> c.optString("title","الإعلانات").take(100) + "\n\n" + c.optString("items").take(2000)
            "emergency-banner" -> {
                val level = c.optString("level")
                // Only "warning" and "info" pick other colours, and any other level gives the red
                // background.
                root.setBackgroundColor(when (level) { "warning" -> Color.rgb(180,83,9); "info" -> Color.rgb(3,105,161); else -> Color.rgb(185,28,28) })
                "⚠ " + c.optString("title","تنبيه").take(120) + "\n\n" + c.optString("message").take(600)
            }
            else -> {
                // A failed parse becomes null, so bad JSON and an empty array share the error
                // below.
                val array = try { JSONArray(c.optString("items")) } catch (e: Exception) { null }
                if (array == null || array.length() == 0) return onError("board items missing")
                // At most 20 entries are used, and non-object entries are skipped.
                val lines = (0 until minOf(array.length(), 20)).mapNotNull { index ->
                    val entry = array.optJSONObject(index) ?: return@mapNotNull null
                    // The fallback is used only when "name" is absent, so a present but empty name
                    // stays empty.
                    val name = entry.optString("name", entry.optString("label")).take(100)
                    // "price" is preferred, with "value" used when price is absent.
                    val value = entry.optString("price", entry.optString("value")).take(40)
                    // Menu boards append the single top-level currency, while other boards append
                    // each entry's own trend.
                    val suffix = if (type == "menu-board") c.optString("currency").take(12) else entry.optString("trend").take(20)
                    "$name    $value $suffix"
                }
                c.optString("title", if (type == "menu-board") "قائمة اليوم" else "المؤشرات").take(100) + "\n\n" + lines.joinToString("\n\n")
            }
        }
        // The view is attached only after the text is built, so the error path above adds nothing.
        text.text = result; root.addView(text, FrameLayout.LayoutParams(-1,-1)); onReady()
    }

    private fun loadWebUrl(item: ScreenMedia, url: String, onReady: () -> Unit, onError: (String) -> Unit) {
        // Every web widget passes this check, including those whose URL was built above.
        if (!url.startsWith("https://") || url.length > 2048) return onError("invalid web URL")
        val cache = WidgetCache(context)
        val connectivity = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // With no active network no WebView is created, and the saved snapshot is tried at once.
        if (connectivity.activeNetwork == null) return showCachedWebView(this, cache, item, onError, onReady, "network disconnected", null)
        val view = WebView(context).also { webView = it }
        view.settings.javaScriptEnabled = true; view.settings.domStorageEnabled = true
        view.settings.allowFileAccess = false; view.settings.allowContentAccess = false
        view.settings.mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
        view.settings.cacheMode = WebSettings.LOAD_DEFAULT
        // These two flags are shared by the watchdog, network callback and page client. finishLoad
        // uses done to end the attempt only once.
        val done = Ref.BooleanRef(); val handled = Ref.BooleanRef()
        // If the page has not finished within 30 seconds, the watchdog acts. Keeping it in
        // webTimeout lets finishLoad cancel it.
        webTimeout = LoadWatchdog(view, this, item, cache, onReady, onError, done, handled).also { handler.postDelayed(it, 30_000) }
        // Registration failure is only logged, and the page still loads without the network watch.
        try {
            val retry = ConnectivityRetry(this, done, connectivity, cache, item, view, onError, onReady)
            connectivity.registerDefaultNetworkCallback(retry)
            // The fields are assigned only after registration succeeds, so release() never
            // unregisters a callback that was not registered.
            connectivityManager = connectivity; networkCallback = retry
        } catch (error: Exception) { PlayerSync.logger.appendLog(context,"warn","web network watch ${error.javaClass.simpleName}") }
        view.webViewClient = WebPageClient(view,this,item,cache,onReady,onError,done,handled)
        // The view is attached before loading, so it renders as soon as content arrives.
        root.addView(view, FrameLayout.LayoutParams(-1,-1)); view.loadUrl(url)
    }

    /**
     * Shared defaults for text widgets. Callers override the size where needed.
     */
    private fun createTextView() = TextView(context).apply { setTextColor(Color.WHITE); textSize = 42f; gravity = Gravity.CENTER; setPadding(20,20,20,20) }
    /**
     * The released flag is set first so that callbacks still in flight stop. Then the posted tasks
     * are removed, the network callback is unregistered, the WebView is destroyed and all players
     * are freed before the fields are cleared.
     */
    fun release() { released = true; pollTask?.let(handler::removeCallbacks); webTimeout?.let(handler::removeCallbacks); webTimeout = null; networkCallback?.let { try { connectivityManager?.unregisterNetworkCallback(it) } catch (e: Exception) {} }; networkCallback = null; connectivityManager = null; webView?.apply { stopLoading(); destroy() }; videoPlayer?.release(); scene?.let { it.destroyed = true; it.animations.forEach(PlayerController::release); it.animations.clear() }; videoPlayer = null; scene = null; webView = null }

    companion object {
        @JvmStatic
        fun animateText(view: TextView, config: JSONObject) {
            // The default is "fade". "none" returns without animating, and any unknown value also
            // fades.
            val animator = when (config.optString("animation", "fade")) {
                "slide" -> ObjectAnimator.ofFloat(view, "translationY", 80f, 0f)
                "none" -> return
                else -> ObjectAnimator.ofFloat(view, "alpha", 0f, 1f)
            }
            animator.duration = 700L
            animator.start()
        }

        /** Ends a web load attempt once, replacing the live page with the saved snapshot. */
        @JvmStatic
        fun finishLoad(done: Ref.BooleanRef, renderer: WidgetRenderer, view: WebView, cache: WidgetCache, item: ScreenMedia, onError: (String) -> Unit, onReady: () -> Unit, reason: String) {
            // A second caller, such as the watchdog after a client error, returns here without
            // showing anything twice.
            if (done.element) return; done.element = true
            // The watchdog is cancelled so that it cannot fire after this attempt has ended.
            renderer.webTimeout?.let(renderer.handler::removeCallbacks); renderer.webTimeout = null
            showCachedWebView(renderer, cache, item, onError, onReady, reason, view)
        }

        /** Shows the last saved picture of the web page, or reports the failure when none is usable. */
        @JvmStatic
        fun showCachedWebView(renderer: WidgetRenderer, cache: WidgetCache, item: ScreenMedia, onError: (String) -> Unit, onReady: () -> Unit, reason: String, liveView: WebView?) {
            // After release neither onReady nor onError is called.
            if (renderer.released) return
            // The field is cleared only when it still points to this view, so a newer WebView is
            // left alone.
            liveView?.apply { stopLoading(); renderer.root.removeView(this); destroy(); if (renderer.webView == this) renderer.webView = null }
            // A snapshot is used only when a key exists for the item and the cache reports it
            // fresh.
            val snapshot = cache.keyFor(item)?.takeIf { cache.isFresh(item) }?.let {
                try {
                    // A missing or undecodable image gives null and therefore no snapshot.
                    val image = BitmapFactory.decodeFile(cache.imageFile(it).absolutePath)
                    // The save time comes from the meta file's "saved_at" field, and any read or
                    // parse failure counts as no snapshot.
                    if (image != null) Snapshot(JSONObject(AtomicFile(cache.metaFile(it)).openRead().bufferedReader(Charsets.UTF_8).use { reader -> reader.readText() }).getLong("saved_at"), image) else null
                } catch (e: Exception) { null }
            }
            // The reason is kept in the message, for example "network disconnected; no saved web
            // view".
            if (snapshot == null) return onError("$reason; no saved web view")
            val context = renderer.context
            // FIT_CENTER shows the whole snapshot on black, without cropping.
            renderer.root.addView(ImageView(context).apply { setBackgroundColor(Color.BLACK); scaleType = ImageView.ScaleType.FIT_CENTER; setImageBitmap(snapshot.bitmap) }, FrameLayout.LayoutParams(-1,-1))
            // The label sits in the bottom-end corner on semi-transparent black. It shows the save
            // time in the device's default time zone, written with Latin digits through Locale.US.
            renderer.root.addView(TextView(context).apply { text = "نسخة محفوظة · ${SimpleDateFormat("yyyy-MM-dd HH:mm",Locale.US).format(Date(snapshot.savedAt))}"; setTextColor(Color.WHITE); setBackgroundColor(0x99000000.toInt()); textSize = 14f; setPadding(12,6,12,6) }, FrameLayout.LayoutParams(-2,-2,Gravity.BOTTOM or Gravity.END))
            // A snapshot counts as a successful render, so onReady is called after the warning is
            // logged.
            PlayerSync.logger.appendLog(context,"warn","web visual fallback: $reason"); onReady()
        }
    }
}
