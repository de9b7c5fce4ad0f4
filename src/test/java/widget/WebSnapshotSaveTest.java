/*
 * Tests how a web widget's page becomes an offline snapshot in WidgetCache. WidgetImageTask saves
 * nothing while the shared failed flag is set. WebPageClient.onPageFinished produces a fresh
 * snapshot only after a main-looper delay. WidgetRenderer.finishLoad then shows that snapshot as
 * an ImageView for a network error and reports ready. A second test checks the cache mode of a
 * rendered web widget.
 */
package widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.shadows.ShadowLooper.shadowMainLooper;

import android.content.Context;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;

import java.time.Duration;

import kotlin.jvm.internal.Ref;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WebSnapshotSaveTest {
    @Test
    public void finishedPageIsSavedAsAFreshSnapshotUnlessTheLoadFailed() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        WidgetRenderer renderer = new WidgetRenderer(app);
        WebView view = new WebView(app);
        // Robolectric's WebView ignores layout(), so the size is set directly.
        view.setRight(64);
        view.setBottom(48);
        renderer.webView = view;
        ScreenMedia item = new ScreenMedia("w", "widget", null, 10, null, null, null, "web",
                new JSONObject().put("url", "https://dash.example/"), null);
        WidgetCache cache = new WidgetCache(app);
        // The same BooleanRef object goes to both the client and the task, so setting element
        // changes what both see.
        Ref.BooleanRef failed = new Ref.BooleanRef();
        WebPageClient client = new WebPageClient(view, renderer, item, cache, () -> kotlin.Unit.INSTANCE,
                error -> kotlin.Unit.INSTANCE, failed, new Ref.BooleanRef());

        // A load that already fell back to the snapshot saves nothing.
        failed.element = true;
        // The task is run directly, not through the looper, while failed is true, and the cache
        // must stay not fresh.
        new WidgetImageTask(renderer, failed, view, cache, item, 2).run();
        assertFalse(cache.isFresh(item));

        failed.element = false;
        client.onPageFinished(view, "https://dash.example/");
        // Nothing is saved at 1400 ms, but 100 ms later the snapshot is fresh, so the save is due
        // after more than 1400 ms and no later than 1500 ms.
        shadowMainLooper().idleFor(Duration.ofMillis(1400));
        assertFalse(cache.isFresh(item));
        shadowMainLooper().idleFor(Duration.ofMillis(100));
        assertTrue(cache.isFresh(item));

        // The offline fallback then shows that picture in place of the page.
        StringBuilder events = new StringBuilder();
        // A fresh snapshot exists now, so this error fallback must call ready and report no error.
        WidgetRenderer.finishLoad(new Ref.BooleanRef(), renderer, view, cache, item,
                error -> { events.append(error); return kotlin.Unit.INSTANCE; },
                () -> { events.append("ready"); return kotlin.Unit.INSTANCE; }, "network disconnected");
        assertEquals("ready", events.toString());
        assertTrue(renderer.root.getChildAt(0) instanceof ImageView);
    }

    @Test
    public void onlinePageRevalidatesItsCachedResources() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        WidgetRenderer renderer = new WidgetRenderer(app);
        renderer.renderWidget(new ScreenMedia("w", "widget", null, 10, null, null, null, "web",
                new JSONObject().put("url", "https://dash.example/"), null),
                () -> kotlin.Unit.INSTANCE, error -> kotlin.Unit.INSTANCE);
        // LOAD_DEFAULT uses cached resources only while they have not expired and otherwise loads
        // them from the network.
        assertEquals(WebSettings.LOAD_DEFAULT, renderer.webView.getSettings().getCacheMode());
    }
}
