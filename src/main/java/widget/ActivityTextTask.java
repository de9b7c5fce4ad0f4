/*
 * Runnable that forwards its stored activity and text to a static MainActivity method: mode 0
 * selects applyLogOverlayState, and any other mode selects uploadConsoleLogs.
 */
package widget;

import com.lanleto.signage.MainActivity;

/**
 * Passes a text value to one of two MainActivity entry points, chosen by mode.
 */
public final class ActivityTextTask implements Runnable {
    public final int mode;
    public final MainActivity activity;
    public final String text;

    public ActivityTextTask(MainActivity activity, String text, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.text = text;
    }

    @Override
    public final void run() {
        // Only 0 is tested, so 1, 2 or a negative mode all take the upload path.
        switch(mode) {
            case 0:
                MainActivity.applyLogOverlayState(this.activity, this.text);
                return;
            default:
                MainActivity.uploadConsoleLogs(this.activity, this.text);
                return;
        }
    }
}
