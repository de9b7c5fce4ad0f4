/*
 * Owns one ExoPlayer, which play() or attachView() creates lazily, and one PlayerListener that
 * each play() replaces. Only callbacks for the current item therefore reach the caller. stop()
 * detaches the listener and clears the media but keeps the player for reuse. release() also
 * unbinds the view and frees the player, and the next play() or attachView() then builds a new
 * one.
 */
package widget;

import android.content.Context;

import androidx.media3.common.MediaItem;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.ui.PlayerView;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

public final class PlayerController {
    public final Context context;
    public ExoPlayer player;
    public PlayerView playerView;
    public PlayerListener listener;

    public PlayerController(final Context context) {
        this.context = context;
    }

    /**
     * Mask bits choose defaults. 0x4 drops endMs, 0x10 swaps onEnded for HomeSupplier.SECONDARY,
     * and 0x40 swaps onBuffering for HomeSupplier.QUATERNARY. onLoop is always
     * HomeSupplier.TERTIARY. For example, mask 0x14 plays without a clip end and with the default
     * end callback.
     */
    public static void playWithDefaults(final PlayerController playerController, final String url, final boolean loop, final Long endMs, final Function0 onReady, final DeferredAction2 onEnded, final ZoneStartAction onBuffering, final Function1 onError, final int mask) {
        playerController.play(url, loop, ((mask & 0x4) != 0x0) ? null : endMs, onReady, ((mask & 0x10) != 0x0) ? HomeSupplier.SECONDARY : onEnded, HomeSupplier.TERTIARY, ((mask & 0x40) != 0x0) ? HomeSupplier.QUATERNARY : onBuffering, onError);
    }

    public final void play(final String url, final boolean loop, final Long endMs, final Function0 onReady, final Function0 onEnded, final Function0 onLoop, final Function0 onBuffering, final Function1 onError) {
        ExoPlayer exoPlayer = this.player;
        if (exoPlayer == null) {
            exoPlayer = new ExoPlayer.Builder(this.context).build();
            exoPlayer.setRepeatMode(0);
            this.player = exoPlayer;
        }
        // Detaching the previous listener first stops the old item's callbacks from firing
        // alongside the new ones.
        final PlayerListener previous = this.listener;
        if (previous != null) {
            exoPlayer.removeListener(previous);
        }
        final CacheFlags clock = new CacheFlags();
        final PlayerListener watcher = this.listener = new PlayerListener(this, clock, onReady, onBuffering, onEnded, onError, onLoop);
        exoPlayer.addListener(watcher);
        // Repeat mode 1 repeats the single item, and 0 plays it once.
        exoPlayer.setRepeatMode(loop ? 1 : 0);
        final MediaItem.Builder builder = new MediaItem.Builder().setUri(url);
        // A null or non-positive endMs plays to the media's own end. Otherwise the item is
        // clipped, so endMs 15000 ends playback at 15 s.
        if (endMs != null && endMs > 0L) {
            builder.setClippingConfiguration(new MediaItem.ClippingConfiguration.Builder().setEndPositionMs(endMs).build());
        }
        final MediaItem mediaItem = builder.build();
        exoPlayer.setMediaItem(mediaItem);
        exoPlayer.prepare();
        exoPlayer.setPlayWhenReady(true);
    }

    public final void stop() {
        final ExoPlayer player = this.player;
        if (player == null) {
            return;
        }
        final PlayerListener listener = this.listener;
        if (listener != null) {
            player.removeListener(listener);
        }
        this.listener = null;
        final ExoPlayer current = this.player;
        if (current != null) {
            current.stop();
        }
        // Clears the media item, but the player object is kept, so a later play() reuses it.
        player.clearMediaItems();
    }

    public final void release() {
        this.stop();
        final PlayerView playerView = this.playerView;
        if (playerView != null) {
            playerView.setPlayer(null);
        }
        final ExoPlayer player = this.player;
        if (player != null) {
            player.release();
        }
        this.player = null;
    }

    public final void attachView(final PlayerView playerView) {
        this.playerView = playerView;
        // Hides the playback controls and keeps the last frame on screen across player resets. A
        // player is created if none exists yet, so the view has something to bind before the first
        // play().
        playerView.setUseController(false);
        playerView.setKeepContentOnPlayerReset(true);
        ExoPlayer player = this.player;
        if (player == null) {
            player = new ExoPlayer.Builder(this.context).build();
            player.setRepeatMode(0);
            this.player = player;
        }
        playerView.setPlayer(player);
    }
}
