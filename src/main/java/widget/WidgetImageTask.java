/*
 * One Runnable class does three jobs chosen by mode, and its shared fields hold different types in
 * each mode. Mode 1 runs on a worker thread. It downloads a URL, decodes it and posts a new mode 0
 * task to the renderer's handler, or posts ImageErrorTask mode 1 on any exception. Mode 0 then
 * runs on that handler and shows the bitmap in the ImageView, unless the renderer was released in
 * the meantime. Any other mode comes from the first constructor: it draws the WebView into a
 * bitmap and passes it to WidgetCache.save.
 */
package widget;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.webkit.WebView;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Mode 2 runs 1.5 s after a widget page finished and saves the WebView's picture into the
 * WidgetCache, the snapshot that the offline fallback shows. Mode 1 downloads a wall-tile image
 * off the main thread and posts it as mode 0, which shows it; a failure posts ImageErrorTask mode 1.
 */
public final class WidgetImageTask implements Runnable {
    /**
     * Picks the branch in run. Only 0 and 1 are the image paths; every other value takes the
     * snapshot path.
     */
    public final int mode;
    public final WidgetRenderer renderer;
    /**
     * Holds a Ref.BooleanRef fail flag for the snapshot, a URL string for mode 1, or the decoded
     * Bitmap for mode 0. run casts it according to mode.
     */
    public final Object source;
    public final Object view;
    /**
     * Only the snapshot constructor sets this, to the WidgetCache; both image constructors leave
     * it null.
     */
    public final Object target;
    /**
     * For the snapshot this is the ScreenMedia item passed to the cache; for the image paths it is
     * the Function0 called after the bitmap is shown.
     */
    public final Object onReady;
    public final kotlin.jvm.functions.Function1 onError;

    /**
     * Snapshot constructor. Its mode comes from the caller, and any value other than 0 or 1
     * reaches the default branch of run.
     */
    public WidgetImageTask(WidgetRenderer renderer, kotlin.jvm.internal.Ref.BooleanRef failed, WebView view, WidgetCache cache, ScreenMedia item, int mode) {
        this.mode = mode;
        this.renderer = renderer;
        this.source = failed;
        this.view = view;
        this.target = cache;
        this.onReady = item;
        this.onError = null;
    }

    public WidgetImageTask(String url, WidgetRenderer renderer, ImageView image, kotlin.jvm.functions.Function0 onReady, kotlin.jvm.functions.Function1 onError, int mode) {
        this.mode = mode;
        this.renderer = renderer;
        this.source = url;
        this.view = image;
        this.target = null;
        this.onReady = onReady;
        this.onError = onError;
    }

    /**
     * Mode is fixed at 0. Mode 1 builds this with the decoded bitmap so that the ImageView is
     * touched only on the handler's thread.
     */
    public WidgetImageTask(WidgetRenderer renderer, ImageView image, Bitmap bitmap, kotlin.jvm.functions.Function0 onReady) {
        this.mode = 0;
        this.renderer = renderer;
        this.source = bitmap;
        this.view = image;
        this.target = null;
        this.onReady = onReady;
        this.onError = null;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0: {
                Bitmap bitmap = (Bitmap) source;
                // A renderer released during the download gets the bitmap recycled, not shown.
                if (renderer.released) {
                    bitmap.recycle();
                    return;
                }
                ((ImageView) view).setImageBitmap(bitmap);
                ((kotlin.jvm.functions.Function0) onReady).invoke();
                return;
            }
            case 1: {
                HttpURLConnection connection = null;
                try {
                    connection = (HttpURLConnection) new URL((String) source).openConnection();
                    connection.setConnectTimeout(12_000);
                    connection.setReadTimeout(20_000);
                    // getResponseCode sends the request. Any status outside 200..299 throws, so
                    // the catch below posts the error task.
                    int status = connection.getResponseCode();
                    if (status < 200 || status > 299) throw new IllegalStateException("wall HTTP");
                    ByteArrayOutputStream output = new ByteArrayOutputStream();
                    try (InputStream input = connection.getInputStream()) {
                        byte[] buffer = new byte[8192];
                        int read;
                        while ((read = input.read(buffer)) >= 0) {
                            // Same 16 MiB cap as scene images, checked before the write.
                            if (output.size() + read > 16 * 1024 * 1024) throw new IllegalStateException("wall image too large");
                            output.write(buffer, 0, read);
                        }
                    }
                    byte[] bytes = output.toByteArray();
                    // decodeByteArray returns null for bytes it cannot decode. That null is turned
                    // into an exception so it takes the same error path as an HTTP failure.
                    Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                    if (bitmap == null) throw new IllegalStateException("wall image decode");
                    renderer.handler.post(new WidgetImageTask(renderer, (ImageView) view, bitmap, (kotlin.jvm.functions.Function0) onReady));
                } catch (Exception error) {
                    // Every failure, including the size cap and decode errors, goes back through
                    // the handler, so onError runs on the same thread that a successful display
                    // would use.
                    renderer.handler.post(new ImageErrorTask(renderer, onError, error, 1));
                } finally {
                    // Runs on both success and failure. The connection stays null if building the
                    // URL throws, hence the check.
                    if (connection != null) connection.disconnect();
                }
                return;
            }
            default: {
                kotlin.jvm.internal.Ref.BooleanRef failed = (kotlin.jvm.internal.Ref.BooleanRef) source;
                WebView webView = (WebView) view;
                // Only a live page that has not fallen back and is still the renderer's WebView is
                // saved, and only once it has a size to draw.
                if (renderer.released || failed.element || renderer.webView != webView
                        || webView.getWidth() <= 0 || webView.getHeight() <= 0) {
                    return;
                }
                // The bitmap matches the view's current size, which the check above guarantees is
                // at least 1x1.
                Bitmap picture = Bitmap.createBitmap(webView.getWidth(), webView.getHeight(), Bitmap.Config.ARGB_8888);
                try {
                    webView.draw(new Canvas(picture));
                    ((WidgetCache) target).save((ScreenMedia) onReady, picture);
                } catch (Exception error) {
                    // A failed draw or save is only logged, and nothing is retried here.
                    PlayerSync.logger.appendLog(renderer.root.getContext(), "warn", "web snapshot " + error.getClass().getSimpleName());
                } finally {
                    // The bitmap is recycled after save returns or throws, so save has to be done
                    // with it by then.
                    picture.recycle();
                }
                return;
            }
        }
    }
}
