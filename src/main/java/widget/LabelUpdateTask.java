/*
 * The two mode branches run identical code, so mode has no effect on behaviour. Both skip the
 * update once the renderer is released or a newer check time has replaced the one captured.
 */
package widget;

import android.widget.TextView;

import kotlin.jvm.functions.Function0;

/**
 * Sets a label's text while the renderer is live and the check time still
 * matches; signals readiness when there is no detail value.
 */
public final class LabelUpdateTask implements Runnable {
    public final int mode;
    public final WidgetRenderer owner;
    public final long time;
    public final TextView label;
    public final String display;
    public final String detail;
    public final Function0 onReady;
    public LabelUpdateTask(WidgetRenderer owner, long time, TextView label, String display, String detail, Function0 onReady, int mode) {
        this.mode = mode;
        this.owner = owner;
        this.time = time;
        this.label = label;
        this.display = display;
        this.detail = detail;
        this.onReady = onReady;
    }
    @Override
    public final void run() {
        switch(mode) {
            case 0: {
                // The time captured at creation must still match the guard's last check, so an
                // update queued for an earlier check is dropped.
                if (!owner.released && PlayerSync.guard.matchesLastCheck(time)) {
                    label.setText(display);
                    // onReady runs only after the text is set and only when detail is null; a
                    // non-null detail leaves readiness unsignalled.
                    if (detail == null) {
                        onReady.invoke();
                    }
                }
                return;
            }
            default: {
                if (!owner.released && PlayerSync.guard.matchesLastCheck(time)) {
                    label.setText(display);
                    if (detail == null) {
                        onReady.invoke();
                    }
                }
                return;
            }
        }
    }
}
