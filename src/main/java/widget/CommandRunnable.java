/*
 * Runs one step of a remote command for a given content authorization epoch, chosen by kind. Kinds
 * 0 to 3 delegate to static MainActivity methods. Any other kind runs the command directly on the
 * activity, but only while the epoch still matches.
 */
package widget;

import com.lanleto.signage.MainActivity;

public final class CommandRunnable implements Runnable {
    public final int kind;
    public final MainActivity activity;
    /**
     * Epoch captured when the runnable was built. The final case drops the command once the
     * activity's epoch has moved on, for example after unpairing.
     */
    public final long epoch;
    public final RemoteCommand command;

    public CommandRunnable(MainActivity activity, long epoch, RemoteCommand command, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.epoch = epoch;
        this.command = command;
    }

    @Override
    public final void run() {
        // SyncTaskRunnable posts each fetched command with kind 4, so those commands go through
        // the guarded default case.
        switch (kind) {
            case 0:
                MainActivity.runCommandForEpoch(activity, epoch, command);
                return;
            case 1:
                MainActivity.continueCommandForEpoch(activity, epoch, command);
                return;
            case 2:
                MainActivity.finishCommandForEpoch(activity, epoch, command);
                return;
            case 3:
                MainActivity.retryCommandForEpoch(activity, epoch, command);
                return;
            default:
                // Only run the command if the content authorization has not changed since it was queued
                if (!activity.destroyed && activity.paired && epoch == activity.contentAuthorizationEpoch) {
                    activity.executeCommand(command);
                }
                return;
        }
    }
}
