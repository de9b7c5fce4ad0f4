/*
 * Runs one of two capture steps for a media item, each bound to an activity, an epoch, target
 * dimensions and a callback. Each constructor fixes kind, and the constructor's parameter order
 * decides which step runs. The Bitmap constructor leads to compressCapture and the byte array
 * constructor to uploadCapture.
 */
package widget;

import android.graphics.Bitmap;

import com.lanleto.signage.MainActivity;

public final class MediaDrawRunnable implements Runnable {
    // 0: payload is a Bitmap, 1: payload is encoded bytes
    public final int kind;
    public final Object payload;
    public final MainActivity activity;
    public final kotlin.jvm.functions.Function2 callback;
    public final long epoch;
    public final int width;
    public final int height;
    public final ScreenMedia item;

    /**
     * Leads with the Bitmap, which sets kind 0 so that run compresses the bitmap.
     */
    public MediaDrawRunnable(Bitmap payload, MainActivity activity, kotlin.jvm.functions.Function2 callback, long epoch, int width,
            int height, ScreenMedia item) {
        kind = 0;
        this.payload = payload;
        this.activity = activity;
        this.callback = callback;
        this.epoch = epoch;
        this.width = width;
        this.height = height;
        this.item = item;
    }

    /**
     * Takes the activity first and the bytes third, which sets kind 1 so that run uploads the
     * already encoded bytes.
     */
    public MediaDrawRunnable(MainActivity activity, long epoch, byte[] payload, int width, int height,
            ScreenMedia item, kotlin.jvm.functions.Function2 callback) {
        kind = 1;
        this.activity = activity;
        this.epoch = epoch;
        this.payload = payload;
        this.width = width;
        this.height = height;
        this.item = item;
        this.callback = callback;
    }

    @Override
    public final void run() {
        // The payload is held as Object, and each case casts it back to the type its constructor
        // stored.
        switch (kind) {
            case 0:
                MainActivity.compressCapture((Bitmap) payload, activity, callback, epoch, width, height, item);
                return;
            default:
                MainActivity.uploadCapture(activity, epoch, (byte[]) payload, width, height, item, callback);
                return;
        }
    }
}
