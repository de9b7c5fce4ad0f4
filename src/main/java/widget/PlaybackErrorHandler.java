/*
 * Failure callback for one zone item. Mode 0 receives a String message and other modes a
 * PlaybackException. Either way it calls ZoneController.handleFailure with the same captured
 * index, controller, manager, state and item. The payload is only checked for null and otherwise
 * ignored.
 */
package widget;

import androidx.media3.common.PlaybackException;

public final class PlaybackErrorHandler extends kotlin.jvm.internal.Lambda<kotlin.Unit> implements kotlin.jvm.functions.Function1<Object, kotlin.Unit> {

    public final ZoneController runtime;
    /**
     * Run number captured when the item started; sibling zone tasks compare it with
     * runtime.runCount to ignore stale work.
     */
    public final int index;
    public final ZoneManager zone;
    public final ZonePlaybackState state;
    public final ScreenMedia item;
    public final int mode;

    public PlaybackErrorHandler(int index, int mode, ZonePlaybackState state, ScreenMedia item, ZoneController runtime, ZoneManager zone) {
        super(1);
        this.mode = mode;
        this.runtime = runtime;
        this.index = index;
        this.zone = zone;
        this.state = state;
        this.item = item;
    }

    @Override
    public final kotlin.Unit invoke(Object object) {
        switch (mode) {
            case 0:
                // A null argument throws here, in either mode, before handleFailure runs.
                String message = (String) object;
                kotlin.jvm.internal.Intrinsics.checkNotNullParameter(message, "it");
                ZonePlaybackState state = this.state;
                ScreenMedia media = this.item;
                ZoneManager manager = this.zone;
                int index = this.index;
                ZoneController controller = this.runtime;
                ZoneController.handleFailure(index, controller, manager, state, media);
                return kotlin.Unit.INSTANCE;
            default:
                PlaybackException error = (PlaybackException) object;
                kotlin.jvm.internal.Intrinsics.checkNotNullParameter(error, "it");
                ZoneController.handleFailure(this.index, this.runtime, this.zone, this.state, this.item);
                return kotlin.Unit.INSTANCE;
        }
    }
}
