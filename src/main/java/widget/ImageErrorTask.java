package widget;

import kotlin.jvm.functions.Function1;

/**
 * Reports an image load failure unless the renderer has been released;
 * mode selects the "scene image" or "wall image" label.
 */
public final class ImageErrorTask implements Runnable {
    /**
     * Mode 0 labels the failure as scene image; every other value labels it as wall image.
     */
    public final int mode;
    public final WidgetRenderer owner;
    public final Function1 onError;
    public final Exception error;
    public ImageErrorTask(WidgetRenderer owner, Function1 onError, Exception error, int mode) {
        this.mode = mode;
        this.owner = owner;
        this.onError = onError;
        this.error = error;
    }
    @Override
    public final void run() {
        switch(mode) {
            case 0: {
                // Checked when the task runs, not when it was queued, so errors arriving after
                // release are dropped.
                if (!owner.released) {
                    onError.invoke("scene image " + error.getClass().getSimpleName());
                }
                return;
            }
            default: {
                if (!owner.released) {
                    onError.invoke("wall image " + error.getClass().getSimpleName());
                }
                return;
            }
        }
    }
}
