/*
 * One function object serving two callbacks chosen by mode. Mode 0 turns a playback error on a
 * renderer into a fixed message for the stored callback. Any other mode posts a sync phase update
 * for an activity onto its UI handler.
 */
package widget;

import androidx.media3.common.PlaybackException;

import com.lanleto.signage.MainActivity;

public final class ErrorForwarder extends kotlin.jvm.internal.Lambda implements kotlin.jvm.functions.Function1 {
    public final Object target;
    public final int mode;
    public final Object callback;

    public ErrorForwarder(Object target, int mode, Object callback) {
        super(1);
        this.mode = mode;
        this.target = target;
        this.callback = callback;
    }

    public final Object invoke(Object obj) {
        switch (mode) {
            case 0:
                // Mode 0 skips the callback once the renderer is released, so an error arriving
                // after teardown reports nothing.
                PlaybackException error = (PlaybackException) obj;
                kotlin.jvm.internal.Intrinsics.checkNotNullParameter(error, "it");
                WidgetRenderer renderer = (WidgetRenderer) target;
                if (!renderer.released) {
                    ((kotlin.jvm.functions.Function1) this.callback).invoke("scene video unavailable");
                }
                return kotlin.Unit.INSTANCE;
            default:
                // Other modes expect a Number of milliseconds and a String message stored in
                // callback. The work is posted rather than run here, so it happens on the ui
                // handler's thread.
                long ms = ((Number) obj).longValue();
                MainActivity activity = (MainActivity) target;
                String message = (String) this.callback;
                activity.ui.post(new SyncPhaseRunnable(activity, message, ms));
                return kotlin.Unit.INSTANCE;
        }
    }
}
