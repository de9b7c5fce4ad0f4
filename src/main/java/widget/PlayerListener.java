/*
 * Media3 listener that turns player events into readiness, buffering, end and error callbacks for
 * one PlayerController. Each callback first checks that the owner still points to this listener,
 * so events reaching a replaced listener are dropped. The shared CacheFlags record that the player
 * reached ready state (cached), that a frame has rendered (ready), that onReady has fired (pinned)
 * and that playback ended or failed (stale).
 */
package widget;

import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;

public final class PlayerListener implements Player.Listener {
    public final CacheFlags state;

    public final PlayerController owner;

    public final kotlin.jvm.functions.Function0 onReady;

    public final kotlin.jvm.functions.Function0 onBuffering;

    public final kotlin.jvm.functions.Function0 onEnded;

    public final kotlin.jvm.functions.Function1 onError;

    public final kotlin.jvm.functions.Function0 onItemStart;

    public PlayerListener(PlayerController owner, CacheFlags state, kotlin.jvm.functions.Function0 onReady,
                          kotlin.jvm.functions.Function0 onBuffering, kotlin.jvm.functions.Function0 onEnded,
                          kotlin.jvm.functions.Function1 onError, kotlin.jvm.functions.Function0 onItemStart) {
        this.owner = owner;
        this.state = state;
        this.onReady = onReady;
        this.onBuffering = onBuffering;
        this.onEnded = onEnded;
        this.onError = onError;
        this.onItemStart = onItemStart;
    }

    @Override
    public final void onMediaItemTransition(MediaItem mediaItem, int reason) {
        if (owner.listener != this) return;
        // Only a repeat of the same item counts as a new start; other transition reasons are
        // ignored.
        if (reason == Player.MEDIA_ITEM_TRANSITION_REASON_REPEAT) {
            onItemStart.invoke();
        }
    }

    @Override
    public final void onPlaybackStateChanged(int playbackState) {
        if (owner.listener != this) return;
        CacheFlags flags = this.state;
        switch (playbackState) {
            case Player.STATE_READY:
                flags.cached = true;
                // onReady needs both ready state and a rendered frame, so whichever arrives second
                // fires it. pinned keeps it to one call until buffering clears the flag.
                if (!flags.stale && flags.ready && !flags.pinned) {
                    flags.pinned = true;
                    onReady.invoke();
                }
                return;
            case Player.STATE_BUFFERING:
                flags.cached = false;
                flags.pinned = false;
                onBuffering.invoke();
                return;
            case Player.STATE_ENDED:
                // Once stale is set, this listener can no longer fire onReady.
                flags.stale = true;
                flags.cached = false;
                onEnded.invoke();
                return;
            default:
                return;
        }
    }

    @Override
    public final void onRenderedFirstFrame() {
        if (owner.listener != this) return;
        CacheFlags flags = this.state;
        flags.ready = true;
        if (!flags.stale && flags.cached && !flags.pinned) {
            flags.pinned = true;
            onReady.invoke();
        }
    }

    @Override
    public final void onPlayerError(PlaybackException error) {
        if (owner.listener != this) return;
        CacheFlags flags = this.state;
        flags.stale = true;
        flags.cached = false;
        onError.invoke(error);
    }
}
