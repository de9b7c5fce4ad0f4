/*
 * Five-second loop on the activity's UI handler. It denies the license when the activity reports
 * it blocked, and otherwise starts a local program sync.
 */
package widget;

import com.lanleto.signage.MainActivity;

public final class LicenseWatchdog implements Runnable {
    public final MainActivity activity;

    public LicenseWatchdog(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        // Returning here, before the repost, ends the loop for good once the activity is
        // destroyed.
        if (activity.destroyed) {
            return;
        }
        if (activity.paired && !activity.licenseDenied && activity.licenseBlocked()) {
            activity.denyLicense("expiry or device clock rollback", true);
        }
        // compareAndSet lets only one mode-4 sync be queued until localProgramPending is cleared
        // again.
        if (activity.paired && !activity.store.tenantGate.pending && !activity.licenseBlocked() && activity.localProgramPending.compareAndSet(false, true)) {
            activity.mediaWorker.execute(new SyncTaskRunnable(activity, activity.contentAuthorizationEpoch, 4));
        }
        activity.ui.postDelayed(this, 5000L);
    }
}
