/*
 * Callback that acts only while its captured generation is still current. It finishes the
 * activity's proof record and clears the playback-confirmed flag. It then schedules a mode-2
 * MediaRunnable for the same item and file 15 seconds later on the UI handler.
 */
package widget;

import com.lanleto.signage.MainActivity;

import java.io.File;

public final class ProofFinisher extends kotlin.jvm.internal.Lambda implements kotlin.jvm.functions.Function0 {
    public final int generation;
    public final MainActivity activity;
    public final ScreenMedia item;
    public final File file;

    public ProofFinisher(int generation, MainActivity mainActivity, ScreenMedia item, File file) {
        super(0);
        this.generation = generation;
        this.activity = mainActivity;
        this.item = item;
        this.file = file;
    }

    @Override
    public final Object invoke() {
        MainActivity mainActivity = this.activity;
        int current = mainActivity.generation;
        int expected = this.generation;
        if (expected == current) {
            mainActivity.finishProof();
            // With playbackOk false, the start step in PlaybackStartTask will reveal and schedule
            // the item again the next time it runs.
            this.activity.playbackOk = false;
            this.activity.ui.postDelayed(new MediaRunnable(expected, this.activity, this.item, this.file, 2), 15000L);
        }
        return kotlin.Unit.INSTANCE;
    }
}
