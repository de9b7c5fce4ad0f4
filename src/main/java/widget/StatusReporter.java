/*
 * Self-rescheduling task that runs every 30 seconds. When the device client holds a token, it
 * hands a snapshot of the playback flag, failure count and current URL to an OfflineStatusCheck on
 * the media worker.
 */
package widget;

import com.lanleto.signage.MainActivity;

public final class StatusReporter implements Runnable {
    public final MainActivity activity;

    public StatusReporter(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        MainActivity activity = this.activity;
        DeviceApiClient client = activity.client;
        if (client == null) {
            // client is late-initialised; a run before it is set throws here and the task is not
            // posted again.
            kotlin.jvm.internal.Intrinsics.throwUninitializedPropertyAccessException("client");
            throw null;
        }
        if (client.getToken() != null) {
            // The values are read on this thread and passed by value, so the worker sees the state
            // as it was at this moment.
            boolean playbackOk = activity.playbackOk;
            int failures = activity.failures;
            String currentUrl = activity.currentUrl;
            activity.mediaWorker.execute(new OfflineStatusCheck(activity, playbackOk, failures, currentUrl));
        }
        // Reposting happens whether or not a token exists, so a missing token only skips this
        // round.
        activity.ui.postDelayed(this, 30000L);
    }
}
