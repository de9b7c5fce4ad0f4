/*
 * Captures everything the screenshot finish step needs when a PixelCopy request is issued. When
 * PixelCopy reports completion, it hands all of it plus the status code to
 * MainActivity.finishScreenshotCapture.
 */
package widget;

import android.graphics.Bitmap;
import android.view.PixelCopy;

import com.lanleto.signage.MainActivity;

/** Binds an initiating screenshot request to the generic PixelCopy boundary. */
public final class PixelCopyCallback implements PixelCopy.OnPixelCopyFinishedListener {
    public final MainActivity activity;
    public final Bitmap bitmap;
    public final kotlin.jvm.functions.Function2 target;
    public final long startedAt;
    public final int offsetX;
    public final int offsetY;
    public final ScreenMedia item;
    /**
     * The constructor takes bitmap before activity, unlike the field order.
     */
    public PixelCopyCallback(Bitmap bitmap, MainActivity activity, kotlin.jvm.functions.Function2 target, long startedAt, int offsetX, int offsetY, ScreenMedia item) {
        this.activity = activity;
        this.bitmap = bitmap;
        this.target = target;
        this.startedAt = startedAt;
        this.offsetX = offsetX;
        this.offsetY = offsetY;
        this.item = item;
    }
    /**
     * status is PixelCopy's result code, forwarded unchanged; any success or failure branching
     * happens in finishScreenshotCapture.
     */
    @Override public final void onPixelCopyFinished( int status) {
        MainActivity.finishScreenshotCapture(activity, bitmap, target, startedAt, offsetX, offsetY, item, status);
    }
}
