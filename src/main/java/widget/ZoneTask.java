/*
 * Runnable for zone playback with two modes, chosen by the constructor used. Mode 0 is a watchdog
 * that fails the item if its run is still current and no current item has been set. Mode 1 loads
 * the item's bitmap on whatever thread runs it. It then posts an ImageLoadTask with the bitmap, or
 * null, to the zone's UI handler.
 */
package widget;

import android.graphics.Bitmap;

public final class ZoneTask implements Runnable {

    /**
     * Set only by the constructors: 0 by the first and 1 by the second.
     */
    public final int mode;
    public final ZoneController runtime;
    public final ZoneManager zone;
    public final ZonePlaybackState state;
    public final int index;
    public final ScreenMedia item;

    public ZoneTask(int index, ZoneController runtime, ZoneManager zone, ZonePlaybackState state, ScreenMedia item) {
        this.mode = 0;
        this.index = index;
        this.runtime = runtime;
        this.zone = zone;
        this.state = state;
        this.item = item;
    }

    public ZoneTask(ZoneController runtime, ScreenMedia item, ZoneManager zone, int index, ZonePlaybackState state) {
        this.mode = 1;
        this.runtime = runtime;
        this.item = item;
        this.zone = zone;
        this.index = index;
        this.state = state;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0:
                ZoneController runtime = this.runtime;
                kotlin.jvm.internal.Intrinsics.checkNotNullParameter(runtime, "this$0");
                ZoneManager zone = this.zone;
                kotlin.jvm.internal.Intrinsics.checkNotNullParameter(zone, "this$1");
                ZonePlaybackState state = this.state;
                kotlin.jvm.internal.Intrinsics.checkNotNullParameter(state, "$state");
                ScreenMedia item = this.item;
                kotlin.jvm.internal.Intrinsics.checkNotNullParameter(item, "$item");
                // Leaves alone a stale run, where runtime.runCount differs from index, and a run
                // that already has a current item, so a late watchdog does not fail a newer item.
                if (index == runtime.runCount && runtime.currentItem == null) {
                    ZoneController.handleFailure(index, runtime, zone, state, item);
                }
                return;
            default:
                kotlin.jvm.internal.Intrinsics.checkNotNullParameter(this.runtime, "this$0");
                kotlin.jvm.internal.Intrinsics.checkNotNullParameter(this.item, "$item");
                kotlin.jvm.internal.Intrinsics.checkNotNullParameter(this.zone, "this$1");
                kotlin.jvm.internal.Intrinsics.checkNotNullParameter(this.state, "$state");
                Bitmap bitmap = null;
                try {
                    bitmap = this.runtime.loadBitmap(this.item);
                } catch (Exception error) {
                    bitmap = null;
                }
                // Hands the result to zone.ui so the follow-up runs on that handler's thread.
                this.zone.ui.post(new ImageLoadTask(this.zone, this.index, this.runtime, bitmap, this.state, this.item));
                return;
        }
    }
}
