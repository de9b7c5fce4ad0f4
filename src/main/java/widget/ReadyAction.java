/*
 * Zero-argument callback that reports a zone item as ready. It calls ZoneController.handleReady
 * with the captured run index, controller, manager, state and item.
 */
package widget;

public final class ReadyAction extends kotlin.jvm.internal.FunctionReferenceImpl implements kotlin.jvm.functions.Function0 {
    public final int mode;
    public final int index;
    public final ZoneController runtime;
    public final ZonePlaybackState state;
    public final ScreenMedia item;
    public final ZoneManager zone;

    /**
     * The name and signature passed to the base class describe the referenced function; invoke
     * does not read them.
     */
    public ReadyAction(int index, int mode, ZonePlaybackState state, ScreenMedia item, ZoneController runtime, ZoneManager zone) {
        // Arity 0 matches invoke(), which takes no arguments.
        super(0, ZoneController.class, "ready", "play$ready(Lcom/lanleto/signage/ZoneRuntime;ILcom/lanleto/signage/ZoneRuntime$Slot;Lcom/lanleto/signage/ZonePlaybackState;Lcom/lanleto/signage/ScreenMedia;)V", 0);
        this.mode = mode;
        this.zone = zone;
        this.index = index;
        this.runtime = runtime;
        this.state = state;
        this.item = item;
    }

    @Override
    public final Object invoke() {
        ZonePlaybackState state = this.state;
        ScreenMedia item = this.item;
        ZoneManager zone = this.zone;
        ZoneController.handleReady(this.index, this.runtime, zone, state, item);
        return kotlin.Unit.INSTANCE;
    }
}
