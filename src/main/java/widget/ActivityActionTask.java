package widget;

import com.lanleto.signage.MainActivity;

/**
 * Hands a screenshot callback to one of two MainActivity entry points,
 * chosen by mode.
 */
public final class ActivityActionTask implements Runnable {
    /**
     * Mode 0 rejects screenshot ownership; every other value fails the encoded screenshot.
     */
    public final int mode;
    public final kotlin.jvm.functions.Function2 target;

    public ActivityActionTask(kotlin.jvm.functions.Function2 target, int mode) {
        this.mode = mode;
        this.target = target;
    }

    @Override
    public final void run() {
        // Any mode other than 0, including negatives, takes the default branch.
        switch(mode) {
            case 0:
                MainActivity.rejectScreenshotOwnership(this.target);
                return;
            default:
                MainActivity.failEncodedScreenshot(this.target);
                return;
        }
    }
}
