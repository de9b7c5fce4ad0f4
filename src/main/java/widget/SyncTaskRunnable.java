/*
 * Background content work for one content authorization epoch, chosen by kind. Kinds 0 to 2 start
 * async loads in MainActivity. Kind 3 fetches remote commands and posts each one to the UI handler
 * as a guarded CommandRunnable. Kind 4 evaluates the offline program schedule. Any other kind
 * clears content on the UI thread while the epoch still matches. Results cross to the UI thread
 * through activity.ui.post, and each posted runnable re-checks the epoch before acting.
 */
package widget;

import com.lanleto.signage.MainActivity;

import java.util.Collections;

import org.json.JSONObject;

public final class SyncTaskRunnable implements Runnable {
    public final int kind;
    public final MainActivity activity;
    public final long epoch;

    public SyncTaskRunnable(MainActivity activity, long epoch, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.epoch = epoch;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                MainActivity.loadContentAsync(activity, epoch);
                return;
            case 1:
                MainActivity.restoreOfflineItemsAsync(activity, epoch);
                return;
            case 2:
                MainActivity.restoreLastPlaylistAsync(activity, epoch);
                return;
            case 3:
                {
                    Iterable<RemoteCommand> commands;
                    try {
                        // A failed fetch is swallowed, and the empty list means nothing is posted
                        // for this round.
                        commands = activity.client.fetchCommands();
                    } catch (Exception e) {
                        commands = Collections.emptyList();
                    }
                    for (RemoteCommand command : commands) {
                        // Posted with kind 4, so each command runs on the UI thread only if the
                        // activity is still paired, alive and on the same epoch.
                        activity.ui.post(new CommandRunnable(activity, epoch, command, 4));
                    }
                    return;
                }
            case 4:
                {
                    try {
                        long now = activity.trustedNow();
                        JSONObject program = activity.client.loadOfflineProgram(now);
                        // A missing program that is also expired posts a kind 5 task, which
                        // reaches the default case and clears content. A missing program that has
                        // not expired leaves content as it is.
                        if (program == null && activity.client.isOfflineProgramExpired(now)) {
                            activity.ui.post(new SyncTaskRunnable(activity, epoch, 5));
                        }
                        if (program != null) {
                            // The mappers bind the client's media-item parser and the store's
                            // readiness check. The schedule parser then works on parsed lists and
                            // knows which programs are ready. A null selection means nothing is
                            // posted.
                            LocalProgramSelection selection = PlayerSync.parseSchedule(program, now,
                                    new JsonArrayMapper(1, activity.client, DeviceApiClient.class, "parseMediaItems",
                                    "parseMediaItems$app_release(Lorg/json/JSONArray;)Ljava/util/List;", 1),
                                    new JsonArrayMapper(1, activity.store, MediaCache.class, "programReady",
                                    "programReady(Ljava/util/List;)Z", 2));
                            if (selection != null) {
                                activity.ui.post(new LocalProgramRunnable(activity, epoch, selection, now));
                            }
                            // Prefetch upcoming playlists at most every 30 seconds
                            if (now - activity.lastFuturePrefetchAt >= 30000L) {
                                // The timestamp is updated before the prefetch runs, so a prefetch
                                // that throws still waits 30 seconds before the next attempt.
                                activity.lastFuturePrefetchAt = now;
                                activity.store.prefetchItems(PlayerSync.collectPlaylists(program,
                                        new JsonArrayMapper(1, activity.client, DeviceApiClient.class, "parseMediaItems",
                                        "parseMediaItems$app_release(Lorg/json/JSONArray;)Ljava/util/List;", 0)));
                            }
                        }
                    } catch (Exception e) {
                        // Any failure keeps the currently applied program and logs only the
                        // exception's class name.
                        PlayerSync.logger.appendLog(activity, "warn",
                                "offline program retained: ".concat(e.getClass().getSimpleName()));
                    } finally {
                        // Cleared on success and on failure alike, so the pending flag cannot stay
                        // set after this task ends.
                        activity.localProgramPending.set(false);
                    }
                    return;
                }
            default:
                // Kind 5, and any other unlisted kind, clears content only while the activity is
                // alive, paired and on the epoch captured at posting.
                if (!activity.destroyed && activity.paired && epoch == activity.contentAuthorizationEpoch) {
                    activity.clearContent();
                }
                return;
        }
    }
}
