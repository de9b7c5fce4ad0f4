/*
 * Runs one of nine static MainActivity actions on the given activity, chosen by the integer kind
 * fixed at construction. One Runnable class can therefore be posted for several activity tasks
 * without a separate class for each.
 */
package widget;

import com.lanleto.signage.MainActivity;

public final class ActivityActionRunnable implements Runnable {
    public final int kind;
    public final MainActivity activity;

    public ActivityActionRunnable(int kind, MainActivity activity) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                MainActivity.retryStorePurge(activity);
                return;
            case 1:
                MainActivity.retryRegisterAfterPurge(activity);
                return;
            case 2:
                MainActivity.registerDevice(activity);
                return;
            case 3:
                MainActivity.purgeTenantCacheOnStart(activity);
                return;
            case 4:
                MainActivity.runVendorSetup(activity);
                return;
            case 5:
                MainActivity.reportRuntimeDiagnostics(activity);
                return;
            case 6:
                MainActivity.purgeTenantAndFetch(activity);
                return;
            case 7:
                MainActivity.cleanupAfterUnpair(activity);
                return;
            // Any kind outside 0 to 7, negative values included, lands here and runs the
            // asynchronous diagnostics report instead of failing.
            default:
                MainActivity.reportRuntimeDiagnosticsAsync(activity);
                return;
        }
    }
}
