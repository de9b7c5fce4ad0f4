package widget;

import android.os.Handler;

public final class ZoneStartAction extends kotlin.jvm.internal.Lambda implements kotlin.jvm.functions.Function0 {
    public final int index;
    public final ZoneController runtime;
    public final ZonePlaybackState state;
    public final ScreenMedia item;
    public final ZoneManager zone;

    public ZoneStartAction(int index, ZoneController runtime, ZoneManager zone, ZonePlaybackState state, ScreenMedia item) {
        super(0);
        this.zone = zone;
        this.index = index;
        this.runtime = runtime;
        this.state = state;
        this.item = item;
    }

    @Override
    public final Object invoke() {
        // Ignored unless the zone is live and this run is still current.
        if (!zone.released && index == runtime.runCount) {
            runtime.finishItem(false);

            ZonePlaybackState local = state;
            Number generation = null;
            // Arms a retry only if failed is false and retryArmed not yet set; setting retryArmed
            // blocks a repeated call from arming a second timer.
            if (!local.failed) {
                if (!local.retryArmed) {
                    local.ready = false;
                    local.retryArmed = true;
                    generation = ++local.changes;
                }
            }

            if (generation != null) {
                int value = generation.intValue();
                Handler ui = zone.ui;
                // After 25 seconds the retry fails the item unless changes has moved on, e.g. armed
                // with 4, ignored once changes is 5.
                ui.postDelayed(new ZoneRetryTask(index, value, state, item, runtime, zone), 25000);
            }
        }
        return kotlin.Unit.INSTANCE;
    }
}
