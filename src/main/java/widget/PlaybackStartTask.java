/*
 * Deferred playback step for MainActivity with two modes chosen by kind. Each mode does nothing
 * unless the captured generation still equals the activity's. Kind 0, while the item plays from a
 * remote source, posts a mode-2 MainActivityRunnable once the media file exists in the cache. Any
 * other kind confirms playback the first time it runs, reveals the item, and schedules the mode-3
 * runnable after the item's display time.
 */
package widget;

import android.os.Handler;

import com.lanleto.signage.MainActivity;

public final class PlaybackStartTask extends kotlin.jvm.internal.Lambda implements kotlin.jvm.functions.Function0 {
    public final int kind;
    public final int generation;
    public final MainActivity activity;
    public final ScreenMedia item;

    public PlaybackStartTask(int generation, MainActivity mainActivity, ScreenMedia item, int kind) {
        super(0);
        this.kind = kind;
        this.generation = generation;
        this.activity = mainActivity;
        this.item = item;
    }

    @Override
    public final Object invoke() {
        switch (kind) {
            case 0: {
                MainActivity activity = this.activity;
                int current = activity.generation;
                int expected = this.generation;
                // Only acts while not playing locally; an item already shown from a local file
                // needs nothing here.
                if (expected == current && !activity.currentLocal) {
                    MediaCache store = activity.store;
                    if (store == null) {
                        // store is a late-initialised property; reaching this before it is set
                        // throws.
                        kotlin.jvm.internal.Intrinsics.throwUninitializedPropertyAccessException("store");
                        throw null;
                    }
                    if (store.existingMediaFile(this.item) != null) {
                        // The queued runnable carries the same generation, so it can check again
                        // that this item is still current when it runs.
                        this.activity.ui.post(new MainActivityRunnable(expected, 2, this.activity));
                    }
                }
                return kotlin.Unit.INSTANCE;
            }
            default: {
                MainActivity activity = this.activity;
                int current = activity.generation;
                int expected = this.generation;
                // playbackOk makes the reveal and the advance scheduling happen once per item even
                // if this step runs again.
                if (expected == current && !activity.playbackOk) {
                    activity.playbackOk = true;
                    activity.reveal();
                    Handler handler = this.activity.ui;
                    MainActivityRunnable advance = new MainActivityRunnable(expected, 3, this.activity);
                    MainActivity mainActivity = this.activity;
                    ScreenMedia media = this.item;
                    // Without activeSync the item shows for seconds × 1000 ms. With sync,
                    // syncOffsetMs is taken off first (10 s and a 2000 ms offset give 8000), then
                    // passed to KioskSupport.atLeast with 500 ms.
                    handler.postDelayed(advance, mainActivity.activeSync == null ? media.seconds * 1000 : kiosk.KioskSupport.atLeast((media.seconds * 1000) - mainActivity.syncOffsetMs, 500L));
                }
                return kotlin.Unit.INSTANCE;
            }
        }
    }
}
