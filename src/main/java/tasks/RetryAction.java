package tasks;

import widget.ZoneController;
import widget.ZoneManager;

/**
 * Posted 2 s after a zone item failed (kind 4, the zone retry): moves that zone on to its next
 * item, but only while the zone is live and the failed run is still its current one.
 */
public final class RetryAction implements Runnable {
    public final ZoneManager host;
    public final int index;
    public final ZoneController controller;
    public final int kind;

    public RetryAction(ZoneManager host, int index, ZoneController controller, int kind) {
        this.host = host;
        this.index = index;
        this.controller = controller;
        this.kind = kind;
    }

    @Override
    public final void run() {
        if (host.released || index != controller.runCount) return;
        controller.next();
    }
}
