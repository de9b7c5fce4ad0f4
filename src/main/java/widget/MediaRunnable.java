/*
 * Runs a playback step for a cached media file, tied to a playback generation number. Kind 0 plays
 * the file, kind 1 verifies it, and any other kind acts as a buffering watchdog. The watchdog
 * reports a failure only if the same generation is still current and playback has not succeeded.
 */
package widget;

import com.lanleto.signage.MainActivity;

import java.io.File;

public final class MediaRunnable implements Runnable {
    public final int kind;
    public final MainActivity activity;
    public final File file;
    public final ScreenMedia item;
    public final int generation;

    /**
     * The four-argument constructor always builds a verification task (kind 1).
     */
    public MediaRunnable(int generation, MainActivity activity, ScreenMedia item, File file) {
        kind = 1;
        this.activity = activity;
        this.file = file;
        this.item = item;
        this.generation = generation;
    }

    public MediaRunnable(int generation, MainActivity activity, ScreenMedia item, File file, int kind) {
        this.kind = kind;
        this.generation = generation;
        this.activity = activity;
        this.item = item;
        this.file = file;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                MainActivity.playCachedFile(generation, activity, item, file);
                return;
            case 1:
                MainActivity.verifyCachedFile(generation, activity, item, file);
                return;
            default:
                {
                    // Playback of this generation never started: report a buffering timeout
                    if (generation == activity.generation && !activity.playbackOk) {
                        // Captured before the failure report so that the error records whether the
                        // current item was local.
                        boolean local = activity.currentLocal;
                        ErrorKind errorKind = ErrorKind.BUFFERING_TIMEOUT;
                        Long size;
                        // The size is reported only for an existing regular file. A null or
                        // missing file gives a null size rather than an exception.
                        if (file != null && file.isFile()) {
                            size = file.length();
                        } else {
                            size = null;
                        }
                        activity.failed(item, null, local, errorKind, size);
                    }
                    return;
                }
        }
    }
}
