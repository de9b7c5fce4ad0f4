/*
 * Carries a content result (epoch, success flag and payload) to one of two static MainActivity
 * completion handlers. The handler is chosen by kind, and the untyped payload is cast to that
 * handler's type.
 */
package widget;

import com.lanleto.signage.MainActivity;

import java.util.List;

public final class ContentRunnable implements Runnable {
    // 0: payload is a RemoteCommand, otherwise a List
    public final int kind;
    public final MainActivity activity;
    public final long epoch;
    /**
     * Passed through unchanged, so the receiving handler decides how a failed result is treated.
     */
    public final boolean success;
    public final Object payload;

    public ContentRunnable(MainActivity activity, long epoch, boolean success, Object payload, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.epoch = epoch;
        this.success = success;
        this.payload = payload;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                // A kind 0 runnable built with a payload that is not a RemoteCommand throws
                // ClassCastException here. The default case has the same rule for List.
                MainActivity.finishCacheClearCommand(activity, epoch, success, (RemoteCommand) payload);
                return;
            default:
                MainActivity.restoreSavedPlaylist(activity, epoch, success, (List) payload);
                return;
        }
    }
}
