/*
 * WebViewClient for a widget page that turns WebView events into the renderer's load outcome. The
 * first finished page cancels the renderer's web timeout and runs onFinished once; each finish
 * then posts a WidgetImageTask 1.5 seconds later. Three events go to WidgetRenderer.finishLoad
 * with a reason: a main-frame error, a 4xx/5xx main-frame response, and a crashed renderer. The
 * loaded and finished holders are passed in, so changes made through them elsewhere are seen here.
 * Navigation proceeds only to https URLs.
 */
package widget;

import android.net.Uri;
import android.os.Handler;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public final class WebPageClient extends WebViewClient {
    public final WidgetRenderer host;
    public final kotlin.jvm.internal.Ref.BooleanRef loaded;
    public final WebView webView;
    public final kotlin.jvm.internal.Ref.BooleanRef finished;
    public final kotlin.jvm.functions.Function0 onFinished;
    public final WidgetCache fallback;
    public final ScreenMedia item;
    public final kotlin.jvm.functions.Function1 onFailure;

    public WebPageClient(WebView webView, WidgetRenderer host, ScreenMedia item, WidgetCache snapshot,
                  kotlin.jvm.functions.Function0 onFinished, kotlin.jvm.functions.Function1 onFailure, kotlin.jvm.internal.Ref.BooleanRef loaded, kotlin.jvm.internal.Ref.BooleanRef finished) {
        this.host = host;
        this.loaded = loaded;
        this.webView = webView;
        this.finished = finished;
        this.onFinished = onFinished;
        this.fallback = snapshot;
        this.item = item;
        this.onFailure = onFailure;
    }

    @Override
    public final void onPageFinished(WebView webView, String url) {
        WidgetRenderer renderer = this.host;
        // Ignores events after the renderer is released, once the page already counts as loaded,
        // and from any WebView other than this one.
        if (renderer.released || this.loaded.element || webView != this.webView) {
            return;
        }
        kotlin.jvm.internal.Ref.BooleanRef finished = this.finished;
        // finished keeps onFinished and the timeout cancellation to a single run even if this
        // callback fires again.
        if (!finished.element) {
            finished.element = true;
            WidgetRenderer owner = this.host;
            Runnable timeout = owner.webTimeout;
            // Removing the posted timeout before clearing the field stops it from firing after a
            // successful load.
            if (timeout != null) owner.handler.removeCallbacks(timeout);
            this.host.webTimeout = null;
            this.onFinished.invoke();
        }
        WidgetRenderer target = this.host;
        Handler handler = target.handler;
        // Every call that passes the first guard posts a new mode-2 task, including repeated
        // finishes while loaded is still false.
        handler.postDelayed(new WidgetImageTask(target, this.loaded, this.webView, this.fallback, this.item, 2), 1500L);
    }

    @Override
    public final void onReceivedError(WebView webView, WebResourceRequest webResourceRequest, WebResourceError webResourceError) {
        // Subresource errors are ignored; only a failure of the main frame ends the load, and not
        // after release.
        if (webResourceRequest != null && webResourceRequest.isForMainFrame() && !this.host.released) {
            WidgetRenderer.finishLoad(this.loaded, this.host, this.webView, this.fallback, this.item, this.onFailure, this.onFinished, "web page unavailable");
        }
    }

    @Override
    public final void onReceivedHttpError(WebView webView, WebResourceRequest webResourceRequest, WebResourceResponse webResourceResponse) {
        if (webResourceRequest == null || !webResourceRequest.isForMainFrame()) {
            return;
        }
        // A null response counts as status 0, which the range test rejects.
        int statusCode = webResourceResponse != null ? webResourceResponse.getStatusCode() : 0;
        // For example, 404 or 503 produce web HTTP 404 or web HTTP 503, while 2xx and 3xx
        // responses are left alone.
        if (400 <= statusCode && statusCode < 600) {
            WidgetRenderer.finishLoad(this.loaded, this.host, this.webView, this.fallback, this.item, this.onFailure, this.onFinished, "web HTTP " + (webResourceResponse != null ? Integer.valueOf(webResourceResponse.getStatusCode()) : null));
        }
    }

    @Override
    public final boolean onRenderProcessGone(WebView webView, RenderProcessGoneDetail renderProcessGoneDetail) {
        // Returning true tells WebView the crash was handled, so the app process is not taken down
        // with the renderer.
        WidgetRenderer.finishLoad(this.loaded, this.host, this.webView, this.fallback, this.item, this.onFailure, this.onFinished, "web renderer exited");
        return true;
    }

    @Override
    public final boolean shouldOverrideUrlLoading(WebView webView, WebResourceRequest webResourceRequest) {
        Uri url = webResourceRequest != null ? webResourceRequest.getUrl() : null;
        // Returning true blocks navigation, so any scheme other than https, or a null request, is
        // refused. The comparison is case-sensitive, so HTTPS in capitals is also blocked.
        return !kotlin.jvm.internal.Intrinsics.areEqual(url != null ? url.getScheme() : null, "https");
    }
}
