/*
 * Runnable that calls fetchAfterTenantPurge when the activity is paired and, paired or not,
 * reposts itself on activity.ui 45000 ms later, so once posted it repeats until removed.
 */
package widget;

import com.lanleto.signage.MainActivity;

public final class PairingPoller implements Runnable {
    public final MainActivity activity;

    public PairingPoller(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        if (this.activity.paired) {
            this.activity.fetchAfterTenantPurge();
        }
        this.activity.ui.postDelayed(this, 45000L);
    }
}
