package callbacks;

import java.util.concurrent.atomic.AtomicBoolean;

import widget.ScreenOverlay;

/**
 * Posted 25 s after a scene is built: fails the scene unless a layer has started it by then. The
 * started flag is shared with the layers, so onReady and this error settle the scene once.
 */
public final class OverlayTimeout implements Runnable {
    public final ScreenOverlay overlay;
    public final AtomicBoolean started;
    public final kotlin.jvm.functions.Function1 onError;
    public final int mode;

    public OverlayTimeout(ScreenOverlay overlay, AtomicBoolean started, kotlin.jvm.functions.Function1 onError, int mode) {
        this.overlay = overlay;
        this.started = started;
        this.onError = onError;
        this.mode = mode;
    }

    @Override
    public final void run() {
        // A destroyed overlay reports nothing, as ScreenOverlay.runOnce does.
        if (!overlay.destroyed && started.compareAndSet(false, true)) {
            onError.invoke("scene start timeout");
        }
    }
}
