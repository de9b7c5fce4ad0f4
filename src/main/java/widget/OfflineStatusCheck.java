/*
 * Works out whether the activity can play its cached items offline. It then queues a HeartbeatTask
 * with that flag and the retry details on the network executor.
 */
package widget;

import android.util.Log;

import com.lanleto.signage.MainActivity;

public final class OfflineStatusCheck implements Runnable {
    public final MainActivity activity;
    public final boolean force;
    public final int attempt;
    public final String reason;

    public OfflineStatusCheck(MainActivity activity, boolean force, int attempt, String reason) {
        this.activity = activity;
        this.force = force;
        this.attempt = attempt;
        this.reason = reason;
    }

    @Override
    public final void run() {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(activity, "this$0");
        // Stays false when the item list is empty or the items neither match the active set nor
        // are cached. It also stays false when a check throws; that error is logged, not
        // propagated, so the heartbeat is still sent.
        boolean result = false;
        try {
            if (!activity.cacheItems.isEmpty()) {
                if (activity.store.isSameAsActive(activity.cacheItems) || activity.store.isPlaylistCached(activity.cacheItems)) {
                    result = true;
                }
            }
        } catch (Throwable th) {
            Log.w("LanletoMedia", "Offline status unavailable", th);
        }
        activity.network.execute(new HeartbeatTask(activity, force, result, attempt, reason));
    }
}
