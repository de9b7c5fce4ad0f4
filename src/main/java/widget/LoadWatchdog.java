/*
 * Deferred check on a web widget load, run later by a handler, that ends a stalled load through
 * WidgetRenderer.finishLoad. The constructor used fixes the mode. The first builds a network-loss
 * check and holds a ConnectivityManager in guard. The second builds a timeout check and holds a
 * second BooleanRef in guard. Both read the shared loaded flag and pass it to finishLoad, and
 * neither acts once the flag is true.
 */
package widget;

import android.net.ConnectivityManager;
import android.webkit.WebView;

public final class LoadWatchdog implements Runnable {
    public final WidgetRenderer owner;
    public final kotlin.jvm.internal.Ref.BooleanRef loaded;
    /**
     * Typed as Object because it holds a ConnectivityManager in mode 1 and a BooleanRef in mode 0;
     * run casts it by mode.
     */
    public final Object guard;
    public final WidgetCache snapshots;
    public final ScreenMedia item;
    public final WebView browser;
    public final kotlin.jvm.functions.Function1 onError;
    public final kotlin.jvm.functions.Function0 onReady;
    public final int mode;

    /**
     * Network-loss constructor, which sets mode 1.
     */
    public LoadWatchdog(WidgetRenderer owner, kotlin.jvm.internal.Ref.BooleanRef loaded, ConnectivityManager guard, WidgetCache snapshots, ScreenMedia item, WebView browser, kotlin.jvm.functions.Function1 onError, kotlin.jvm.functions.Function0 onReady) {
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

    /**
     * Timeout constructor, which sets mode 0, with guard as a second flag that must also be false
     * before it acts.
     */
    public LoadWatchdog(WebView browser, WidgetRenderer owner, ScreenMedia item, WidgetCache snapshots, kotlin.jvm.functions.Function0 onReady, kotlin.jvm.functions.Function1 onError, kotlin.jvm.internal.Ref.BooleanRef loaded, kotlin.jvm.internal.Ref.BooleanRef guard) {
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
                kotlin.jvm.internal.Ref.BooleanRef loaded = this.loaded;
                kotlin.jvm.internal.Ref.BooleanRef guard = (kotlin.jvm.internal.Ref.BooleanRef) this.guard;
                WebView browser = this.browser;
                WidgetCache snapshots = this.snapshots;
                ScreenMedia item = this.item;
                kotlin.jvm.functions.Function1 onError = this.onError;
                kotlin.jvm.functions.Function0 onReady = this.onReady;
                // These checks throw if any captured value is null, before any state is read.
                kotlin.jvm.internal.Intrinsics.checkNotNullParameter(owner, "this$0");
                kotlin.jvm.internal.Intrinsics.checkNotNullParameter(loaded, "$failed");
                kotlin.jvm.internal.Intrinsics.checkNotNullParameter(guard, "$readySent");
                kotlin.jvm.internal.Intrinsics.checkNotNullParameter(browser, "$browser");
                kotlin.jvm.internal.Intrinsics.checkNotNullParameter(snapshots, "$snapshots");
                kotlin.jvm.internal.Intrinsics.checkNotNullParameter(item, "$item");
                kotlin.jvm.internal.Intrinsics.checkNotNullParameter(onError, "$onError");
                kotlin.jvm.internal.Intrinsics.checkNotNullParameter(onReady, "$onReady");
                // Acts only if the renderer is live, loaded and guard are both false, and the
                // renderer's webView is still this same browser. If a newer browser has replaced
                // it, this timeout does nothing.
                if (!owner.released && !loaded.element && !guard.element && owner.webView == browser) {
                    WidgetRenderer.finishLoad(loaded, owner, browser, snapshots, item, onError, onReady, "web load timeout");
                }
                return;
            default:
                WidgetRenderer owner2 = this.owner;
                kotlin.jvm.internal.Ref.BooleanRef loaded2 = this.loaded;
                ConnectivityManager connectivity = (ConnectivityManager) this.guard;
                WidgetCache snapshots2 = this.snapshots;
                ScreenMedia item2 = this.item;
                WebView browser2 = this.browser;
                kotlin.jvm.functions.Function1 onError2 = this.onError;
                kotlin.jvm.functions.Function0 onReady2 = this.onReady;
                kotlin.jvm.internal.Intrinsics.checkNotNullParameter(owner2, "this$0");
                kotlin.jvm.internal.Intrinsics.checkNotNullParameter(loaded2, "$failed");
                kotlin.jvm.internal.Intrinsics.checkNotNullParameter(connectivity, "$connectivity");
                kotlin.jvm.internal.Intrinsics.checkNotNullParameter(snapshots2, "$snapshots");
                kotlin.jvm.internal.Intrinsics.checkNotNullParameter(item2, "$item");
                kotlin.jvm.internal.Intrinsics.checkNotNullParameter(browser2, "$browser");
                kotlin.jvm.internal.Intrinsics.checkNotNullParameter(onError2, "$onError");
                kotlin.jvm.internal.Intrinsics.checkNotNullParameter(onReady2, "$onReady");
                // Acts only when there is no active network and a fresh snapshot of the item
                // exists. With the network up or only a stale snapshot, the load is left to
                // continue.
                if (!owner2.released && !loaded2.element && connectivity.getActiveNetwork() == null && snapshots2.isFresh(item2)) {
                    WidgetRenderer.finishLoad(loaded2, owner2, browser2, snapshots2, item2, onError2, onReady2, "network disconnected");
                }
                return;
        }
    }
}
