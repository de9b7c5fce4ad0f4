/*
 * Which constructor is called fixes kind, and run casts the five shared Object fields back to that
 * constructor's parameter types. The meaning of each field therefore depends on kind, and reading
 * one under the wrong kind fails with a ClassCastException.
 */
package widget;

import android.graphics.Bitmap;
import android.widget.ImageView;

import com.lanleto.signage.MainActivity;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;

import kotlin.jvm.internal.Ref;

/**
 * Mode 0 shows the update countdown unless expired and then releases a latch;
 * mode 1 applies a decoded bitmap to a zone if the zone and its run are still
 * current, and recycles it otherwise.
 */
public final class ImageLoadTask implements Runnable {
    /**
     * Set only by the constructors, so it is 0 or 1; the default branch in run handles 1.
     */
    public final int kind;
    public final Object holder;
    public final Object viewRef;
    public final Object payload;
    public final Object stateRef;
    public final Object itemRef;
    public final int position;

    /**
     * The parameter names do not match their roles: stateRef holds the version string, and itemRef
     * holds the latch.
     */
    public ImageLoadTask(AtomicBoolean holder, Ref.BooleanRef viewRef, MainActivity payload, String stateRef, int position, CountDownLatch itemRef) {
        this.kind = 0;
        this.holder = holder;
        this.viewRef = viewRef;
        this.payload = payload;
        this.stateRef = stateRef;
        this.position = position;
        this.itemRef = itemRef;
    }

    public ImageLoadTask(ZoneManager holder, int position, ZoneController viewRef, Bitmap payload, ZonePlaybackState stateRef, ScreenMedia itemRef) {
        this.kind = 1;
        this.holder = holder;
        this.position = position;
        this.viewRef = viewRef;
        this.payload = payload;
        this.stateRef = stateRef;
        this.itemRef = itemRef;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                AtomicBoolean expired = (AtomicBoolean) this.holder;
                Ref.BooleanRef visible = (Ref.BooleanRef) this.viewRef;
                MainActivity mainActivity = (MainActivity) this.payload;
                String version = (String) this.stateRef;
                // The latch is counted down in finally, so a thread awaiting it is released on
                // every path: when expired, on success and when the countdown call throws.
                CountDownLatch completed = (CountDownLatch) this.itemRef;
                try {
                    if (!expired.get()) {
                        // visible keeps its prior value when expired is already set.
                        visible.element = mainActivity.showUpdateCountdown(version, this.position);
                    }
                } catch (Exception e) {
                    // Only the exception's class name is logged, and the exception is not
                    // rethrown.
                    PlayerSync.logger.appendLog(mainActivity, "warn", "update notice unavailable: " + e.getClass().getSimpleName());
                } finally {
                    completed.countDown();
                }
                break;
            default:
                ZoneManager zoneManager = (ZoneManager) this.holder;
                ZoneController controller = (ZoneController) this.viewRef;
                ZonePlaybackState state = (ZonePlaybackState) this.stateRef;
                ScreenMedia screenMedia = (ScreenMedia) this.itemRef;
                Bitmap bitmap = (Bitmap) this.payload;
                // The position captured at creation must equal the controller's current runCount.
                // For example, a task created with position 3 that runs after runCount has become
                // 4 drops its bitmap.
                if (!zoneManager.released && this.position == controller.runCount) {
                    // A null bitmap for the current run is reported as a failure, not shown.
                    if (bitmap == null) {
                        ZoneController.handleFailure(this.position, controller, zoneManager, state, screenMedia);
                        return;
                    }
                    ImageView imageView = controller.imageView;
                    imageView.setImageBitmap(bitmap);
                    imageView.setVisibility(ImageView.VISIBLE);
                    ZoneController.handleReady(this.position, controller, zoneManager, state, screenMedia);
                    return;
                }
                // On a released manager or a stale run the bitmap is not attached to any view, so
                // it is recycled here.
                if (bitmap != null) {
                    bitmap.recycle();
                }
                return;
        }
    }
}
