package widget;

import android.net.ConnectivityManager;
import android.webkit.WebView;

/**
 * Delayed check on a web load. Mode 0 ends a load that never finished or reported ready; mode 1
 * ends it early when the network is gone and a fresh snapshot exists.
 */
public final class LoadWatchdog implements Runnable {
    public final WidgetRenderer owner;
    public final x0.j_2 loaded;
    /**
     * Holds a flag holder in mode 0 and a ConnectivityManager in mode 1; the cast in run must
     * match the constructor used.
     */
    public final Object guard;
    public final WebSnapshotCache snapshots;
    public final ScreenMedia item;
    public final WebView browser;
    public final w0.l_2 onError;
    public final w0.a_2 onReady;
    /**
     * Set only by the constructor, which fixes both the branch taken in run and the type stored in
     * guard.
     */
    public final int mode;

    public LoadWatchdog(WidgetRenderer owner, x0.j_2 loaded, ConnectivityManager guard, WebSnapshotCache snapshots, ScreenMedia item, WebView browser, w0.l_2 onError, w0.a_2 onReady) {
        this.mode = 1;
        this.owner = owner;
        this.loaded = loaded;
        this.guard = guard;
        this.snapshots = snapshots;
        this.item = item;
        this.browser = browser;
        this.onError = onError;
        this.onReady = onReady;
    }

    public LoadWatchdog(WebView browser, WidgetRenderer owner, ScreenMedia item, WebSnapshotCache snapshots, w0.a_2 onReady, w0.l_2 onError, x0.j_2 loaded, x0.j_2 guard) {
        this.mode = 0;
        this.owner = owner;
        this.loaded = loaded;
        this.guard = guard;
        this.browser = browser;
        this.snapshots = snapshots;
        this.item = item;
        this.onError = onError;
        this.onReady = onReady;
    }

    public final void run() {
        switch (mode) {
            case 0:
                WidgetRenderer owner = this.owner;
                x0.j_2 loaded = (x0.j_2) this.loaded;
                x0.j_2 guard = (x0.j_2) this.guard;
                WebView browser = this.browser;
                WebSnapshotCache snapshots = this.snapshots;
                ScreenMedia item = this.item;
                w0.l_2 onError = this.onError;
                w0.a_2 onReady = this.onReady;
                x0.g_2.e("this$0", owner);
                x0.g_2.e("$failed", loaded);
                x0.g_2.e("$readySent", guard);
                x0.g_2.e("$browser", browser);
                x0.g_2.e("$snapshots", snapshots);
                x0.g_2.e("$item", item);
                x0.g_2.e("$onError", onError);
                x0.g_2.e("$onReady", onReady);
                // Acts only if the renderer is live, the load has neither failed nor reported
                // ready, and the browser is still the current WebView; a replaced WebView makes
                // this timer stale.
                if (!owner.released && !loaded.a && !guard.a && owner.webView == browser) {
                    // Reported as a timeout, so the same completion path runs as for any other
                    // load failure.
                    WidgetRenderer.finishLoad(loaded, owner, browser, snapshots, item, onError, onReady, "web load timeout");
                }
                return;
            default:
                WidgetRenderer owner2 = this.owner;
                x0.j_2 loaded2 = (x0.j_2) this.loaded;
                ConnectivityManager connectivity = (ConnectivityManager) this.guard;
                WebSnapshotCache snapshots2 = this.snapshots;
                ScreenMedia item2 = this.item;
                WebView browser2 = this.browser;
                w0.l_2 onError2 = this.onError;
                w0.a_2 onReady2 = this.onReady;
                x0.g_2.e("this$0", owner2);
                x0.g_2.e("$failed", loaded2);
                x0.g_2.e("$connectivity", connectivity);
                x0.g_2.e("$snapshots", snapshots2);
                x0.g_2.e("$item", item2);
                x0.g_2.e("$browser", browser2);
                x0.g_2.e("$onError", onError2);
                x0.g_2.e("$onReady", onReady2);
                // Gives up only with no active network and a fresh snapshot for the item; with a
                // network the load is left to run.
                if (!owner2.released && !loaded2.a && connectivity.getActiveNetwork() == null && snapshots2.isFresh(item2)) {
                    WidgetRenderer.finishLoad(loaded2, owner2, browser2, snapshots2, item2, onError2, onReady2, "network disconnected");
                }
                return;
        }
    }
}
