/*
 * Carries a sync signature and phase time to the activity. Kind 0 hands them to
 * MainActivity.handleSyncSignature. Kind 1 aligns the playback phase only if the activity is alive
 * and its current signature still equals the captured one.
 */
package widget;

import com.lanleto.signage.MainActivity;

import java.util.Objects;

public final class SyncPhaseRunnable implements Runnable {
    // 0: hand the signature to the activity, 1: align the sync phase if the signature is still current
    public final int kind;
    public final long phaseTime;
    public final MainActivity activity;
    public final String signature;

    /**
     * Leads with phaseTime, which sets kind 0 (hand off the signature). The other constructor
     * takes the same values in a different order and sets kind 1.
     */
    public SyncPhaseRunnable(long phaseTime, MainActivity activity, String signature) {
        kind = 0;
        this.phaseTime = phaseTime;
        this.activity = activity;
        this.signature = signature;
    }

    public SyncPhaseRunnable(MainActivity activity, String signature, long phaseTime) {
        kind = 1;
        this.activity = activity;
        this.signature = signature;
        this.phaseTime = phaseTime;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                MainActivity.handleSyncSignature(phaseTime, activity, signature);
                return;
            default:
                // Objects.equals lets two null signatures match. A signature replaced since
                // posting makes this a no-op, which drops stale alignments.
                if (!activity.destroyed && Objects.equals(activity.syncSignature, signature)) {
                    activity.alignSyncPhase(phaseTime);
                }
                return;
        }
    }
}
