/*
 * Network callback that, when a network is lost, schedules a LoadWatchdog on the renderer's
 * handler half a second later. It has no logic of its own. It passes every captured value to the
 * watchdog unchanged, so the watchdog works on the same load attempt: the shared done flag,
 * fallback cache, item, WebView and both callbacks.
 */
package widget;

import android.net.ConnectivityManager;
import android.net.Network;
import android.webkit.WebView;

/**
 * 네트워크를 잃으면 500ms 뒤 LoadWatchdog 를 실행한다.
 */
public final class ConnectivityRetry extends ConnectivityManager.NetworkCallback {
    public final WidgetRenderer host;
    /**
     * A mutable flag holder shared by reference, so the watchdog sees changes made to it after
     * this callback was built.
     */
    public final kotlin.jvm.internal.Ref.BooleanRef done;
    public final ConnectivityManager connectivity;
    public final WidgetCache fallback;
    public final ScreenMedia item;
    public final WebView webView;
    public final kotlin.jvm.functions.Function1 onFailure;
    public final kotlin.jvm.functions.Function0 onRetry;

    public ConnectivityRetry(WidgetRenderer host, kotlin.jvm.internal.Ref.BooleanRef done, ConnectivityManager connectivity, WidgetCache fallback, ScreenMedia item, WebView webView, kotlin.jvm.functions.Function1 onFailure, kotlin.jvm.functions.Function0 onRetry) {
        this.host = host;
        this.done = done;
        this.connectivity = connectivity;
        this.fallback = fallback;
        this.item = item;
        this.webView = webView;
        this.onFailure = onFailure;
        this.onRetry = onRetry;
    }

    @Override
    public final void onLost(Network network) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(network, "network");
        // The runnable runs on the looper behind host.handler, not on the connectivity callback's
        // thread, so the watchdog can touch the WebView.
        this.host.handler.postDelayed(new LoadWatchdog(this.host, this.done, this.connectivity, this.fallback, this.item, this.webView, this.onFailure, this.onRetry), 500L);
    }
}
