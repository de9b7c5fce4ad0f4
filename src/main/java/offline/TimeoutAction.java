package offline;

import widget.ZoneController;
import widget.ZoneManager;

/**
 * Posted 60 s after a zone item became ready. While the zone is live and that run is still
 * current, it records the proof of the last 60 s and starts timing again, then repeats every
 * 60 s, so a long play is proved in parts (as ProofRefresher does for the main player).
 */
public final class TimeoutAction implements Runnable {
    public final ZoneManager host;
    public final int index;
    public final ZoneController controller;

    public TimeoutAction(ZoneManager host, int index, ZoneController controller) {
        this.host = host;
        this.index = index;
        this.controller = controller;
    }

    @Override
    public final void run() {
        if (host.released || index != controller.runCount) return;
        controller.finishItem(false);
        controller.startTiming();
        host.ui.postDelayed(this, 60_000L);
    }
}
