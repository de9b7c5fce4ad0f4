package widget;

import com.lanleto.signage.MainActivity;

/**
 * Posted to the UI thread by SyncTaskRunnable kind 4 with a verified offline program selection.
 * It is applied only while the device is still paired and the content epoch it was chosen under
 * is still current.
 */
public final class LocalProgramRunnable implements Runnable {
    public final MainActivity activity;
    public final long epoch;
    public final LocalProgramSelection selection;
    public final long now;

    public LocalProgramRunnable(MainActivity activity, long epoch, LocalProgramSelection selection, long now) {
        this.activity = activity;
        this.epoch = epoch;
        this.selection = selection;
        this.now = now;
    }

    @Override
    public final void run() {
        if (activity.destroyed || !activity.paired || epoch != activity.contentAuthorizationEpoch) return;
        activity.applyLocalProgram(selection, now);
    }
}
