package widget;

import android.net.ConnectivityManager;
import android.net.Network;
import android.webkit.WebView;

/**
 * 네트워크를 잃으면 500ms 뒤 LoadWatchdog 를 실행한다.
 */
public final class ConnectivityRetry extends ConnectivityManager.NetworkCallback {
    public final WidgetRenderer host;
    public final x0.j_2 done;
    public final ConnectivityManager connectivity;
    public final WidgetCache fallback;
    public final ScreenMedia item;
    public final WebView webView;
    public final w0.l_2 onFailure;
    public final w0.a_2 onRetry;

    public ConnectivityRetry(WidgetRenderer host, x0.j_2 done, ConnectivityManager connectivity, WidgetCache fallback, ScreenMedia item, WebView webView, w0.l_2 onFailure, w0.a_2 onRetry) {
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
        x0.g_2.e("network", network);
        WidgetRenderer host = this.host;
        // Each lost network posts its own watchdog, so several losses queue several checks sharing
        // the same done flag.
        host.handler.postDelayed(new LoadWatchdog(host, this.done, this.connectivity, this.fallback, this.item, this.webView, this.onFailure, this.onRetry), 500L);
    }
}
