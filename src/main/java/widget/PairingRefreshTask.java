/*
 * Every 15 seconds, while paired with a token, queues a mode-3 sync tagged with the current
 * authorization epoch; the loop reposts even when it skips.
 */
package widget;

import com.lanleto.signage.MainActivity;

public final class PairingRefreshTask implements Runnable {
    public final MainActivity activity;

    public PairingRefreshTask(MainActivity activity) {
        this.activity = activity;
    }

    public final void run() {
        if (activity.paired && activity.client.getToken() != null) {
            long epoch = activity.contentAuthorizationEpoch;
            activity.network.execute(new SyncTaskRunnable(activity, epoch, 3));
        }
        activity.ui.postDelayed(this, 15000L);
    }
}
