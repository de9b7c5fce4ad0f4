/*
 * Runnable that every 60000 ms checks three conditions: the activity is in the foreground, it has
 * an active proof item, and licenseBlocked() is false. When all hold, it ends the current proof
 * and starts a new one for the same item.
 */
package widget;

import com.lanleto.signage.MainActivity;

public final class ProofRefresher implements Runnable {
    public final MainActivity activity;

    public ProofRefresher(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        MainActivity mainActivity = this.activity;
        // Once destroyed is set, the runnable stops reposting, which ends the cycle.
        if (!mainActivity.destroyed) {
            ScreenMedia item = this.activity.activeProofItem;
            if (this.activity.foregroundVisible && item != null && !this.activity.licenseBlocked()) {
                this.activity.finishProof();
                this.activity.beginProof(item);
            }
            this.activity.ui.postDelayed(this, 60000L);
        }
    }
}
