package widget;

public final class ZoneRetryTask implements Runnable {

    public final ZoneController runtime;
    public final ZoneManager zone;
    public final ZonePlaybackState state;
    public final int index;
    public final ScreenMedia item;
    public final int generation;

    public ZoneRetryTask(int index, int generation, ZonePlaybackState state, ScreenMedia item, ZoneController runtime, ZoneManager zone) {
        this.zone = zone;
        this.index = index;
        this.runtime = runtime;
        this.state = state;
        this.item = item;
        this.generation = generation;
    }

    @Override
    public final void run() {
        ZoneManager zone = this.zone;
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(zone, "this$0");
        ZoneController runtime = this.runtime;
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(runtime, "this$1");
        ZonePlaybackState state = this.state;
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(state, "$state");
        ScreenMedia item = this.item;
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(item, "$item");

        // Fails the item only if the zone is live, the run is current, failed is still false,
        // retryArmed still true and changes still equals the armed generation; a later start
        // bumps changes and turns older retries into no-ops.
        if (!zone.released && index == runtime.runCount && !state.failed && state.retryArmed && generation == state.changes) {
            ZoneController.handleFailure(index, runtime, zone, state, item);
        }
    }
}
