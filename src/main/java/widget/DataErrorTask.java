package widget;

import kotlin.jvm.functions.Function1;

/**
 * Reports a data failure, named by the exception class, while the renderer is
 * live, the check time still matches and no value was obtained; mode 0 adds a
 * "data " prefix.
 */
public final class DataErrorTask implements Runnable {
    public final int mode;
    public final WidgetRenderer owner;
    public final long time;
    public final String value;
    public final Function1 onError;
    public final Exception error;
    public DataErrorTask(WidgetRenderer owner, long time, String value, Function1 onError, Exception error, int mode) {
        this.mode = mode;
        this.owner = owner;
        this.time = time;
        this.value = value;
        this.onError = onError;
        this.error = error;
    }
    @Override
    public final void run() {
        switch(mode) {
            case 0: {
                // Errors are reported only when the renderer is live, the check time is still
                // current and no value arrived, so a late failure never replaces a value that did
                // arrive.
                if (!owner.released
                        && PlayerSync.guard.matchesLastCheck(time)
                        && value == null)
                    onError.invoke("data " + error.getClass().getSimpleName());
                return;
            }
            default: {
                if (!owner.released
                        && PlayerSync.guard.matchesLastCheck(time)
                        && value == null) {
                    // Mode 1 reports only the exception's simple class name, without a prefix.
                    onError.invoke(error.getClass().getSimpleName());
                }
                return;
            }
        }
    }
}
