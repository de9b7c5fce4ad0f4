/*
 * Refreshes the activity's log overlay every three seconds while the overlay exists and the
 * activity is alive.
 */
package widget;

import com.lanleto.signage.MainActivity;

public final class LogOverlayTicker implements Runnable {
    public final MainActivity activity;

    public LogOverlayTicker(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        // If either condition fails, the loop stops, since no repost follows.
        if (activity.logOverlay != null && !activity.destroyed) {
            activity.refreshLogOverlay();
            activity.ui.postDelayed(this, 3000L);
        }
    }
}
