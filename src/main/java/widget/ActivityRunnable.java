/*
 * Packs the arguments of one of two MainActivity static calls into a Runnable so the call can run
 * later. The constructor used fixes mode, and run() switches on it to cast payload and extra back
 * to the types that constructor stored.
 */
package widget;

import com.lanleto.signage.MainActivity;

import java.util.List;

public final class ActivityRunnable implements Runnable {
    public final int mode;
    public final MainActivity activity;
    public final long time;
    public final Object payload;
    public final boolean flag;
    public final Object extra;

    public ActivityRunnable(final MainActivity activity, final long time, final RemoteCommand remoteCommand, final boolean flag, final String text) {
        this.mode = 1;
        this.activity = activity;
        this.time = time;
        this.payload = remoteCommand;
        this.flag = flag;
        this.extra = text;
    }

    public ActivityRunnable(final MainActivity activity, final List list, final long time, final boolean flag, final CachedZones cachedZones) {
        this.mode = 0;
        this.activity = activity;
        this.payload = list;
        this.time = time;
        this.flag = flag;
        this.extra = cachedZones;
    }

    @Override
    public final void run() {
        // Mode 1 falls to the default branch. The casts hold only because each mode pairs with one
        // constructor's field types.
        switch (mode) {
            default: {
                MainActivity.sendCommandResultToServer(activity, time, (RemoteCommand)payload, flag, (String)extra);
                return;
            }
            case 0: {
                MainActivity.cacheAndSnapshotZones(activity, (List)payload, time, flag, (CachedZones)extra);
                return;
            }
        }
    }
}
