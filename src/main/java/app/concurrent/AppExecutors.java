package app.concurrent;

import java.util.concurrent.Executors;

import kiosk.KioskSupport;

public final class AppExecutors extends KioskSupport {
    public static volatile AppExecutors instance;
    // Mode 1 holds a plain lock object; any other mode wraps a mode-1 instance.
    public final Object lockOrDelegate;

    /**
     * Other modes recurse exactly once, because the inner instance is always built with mode 1.
     */
    public AppExecutors(int mode) {
        super(0);
        switch (mode) {
            case 1:
                this.lockOrDelegate = new Object();
                Executors.newFixedThreadPool(4, new PoolThreadFactory());
                return;
            default:
                this.lockOrDelegate = new AppExecutors(1);
                return;
        }
    }
}
