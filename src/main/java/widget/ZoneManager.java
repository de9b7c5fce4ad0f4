/*
 * Owns a black overlay FrameLayout that hosts zone controllers. layoutSlots positions each zone's
 * container from layout boxes, scaled from a scaleX by scaleY space to the overlay's pixel size.
 * release marks the manager released, retires every slot and detaches the overlay, after which
 * layoutSlots does nothing. The handler, slot list and flags are meant for use on the main thread.
 */
package widget;

import android.app.Activity;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

/** 구역/위젯 오버레이 한 벌 */
public final class ZoneManager {
    public final Activity activity;
    public final FrameLayout parent;
    public final MediaCache store;
    public final Executor worker;
    public final ProofStore proofs;
    public final kotlin.jvm.functions.Function0<Long> onReady;
    public final kotlin.jvm.functions.Function0 onTimeout;

    public final FrameLayout overlay;
    /**
     * Bound to the main looper, so anything posted through it runs on the UI thread.
     */
    public final Handler ui = new Handler(Looper.getMainLooper());
    public final ArrayList<ZoneController> slots = new ArrayList<>();
    /**
     * Boxes are in a scaleX by scaleY space; both start at 1, so dividing by them is defined
     * before a layout is applied.
     */
    public List<Box> layouts = kotlin.collections.CollectionsKt.emptyList();
    public int scaleX = 1;
    public int scaleY = 1;
    public boolean released;
    public boolean paused;

    public ZoneManager(Activity activity, FrameLayout parent, MediaCache store, Executor worker,
                ProofStore proofs, TrustedNowSupplier onReady, CompletionAction onTimeout) {
        this.activity = activity;
        this.parent = parent;
        this.store = store;
        this.worker = worker;
        this.proofs = proofs;
        this.onReady = onReady;
        this.onTimeout = onTimeout;
        FrameLayout ov = new FrameLayout(activity);
        ov.setBackgroundColor(Color.BLACK);
        this.overlay = ov;
    }

    /** 구역 위치를 오버레이 크기 기준으로 다시 계산 */
    public final void layoutSlots() {
        if (released) return;
        FrameLayout ov = overlay;
        // A zero width or height means the overlay has not been measured yet; nothing is placed
        // until a later call.
        if (ov.getWidth() <= 0 || ov.getHeight() <= 0) return;
        for (ZoneController z : slots) {
            Box s = null;
            // The first box whose id equals the zone id is used; a zone with no box keeps its
            // current layout params.
            for (Box x : layouts) {
                if (kotlin.jvm.internal.Intrinsics.areEqual(x.id, z.zoneId)) { s = x; break; }
            }
            if (s == null) continue;
            // Multiplies before dividing to keep precision. For example, left 960 in a 1920-wide
            // space on a 1280-pixel overlay gives 960 × 1280 / 1920 = 640.
            int left = s.left * ov.getWidth() / scaleX;
            int top = s.top * ov.getHeight() / scaleY;
            int right = s.right * ov.getWidth() / scaleX;
            int bottom = s.bottom * ov.getHeight() / scaleY;
            // Width and height come from the scaled edges, so a box from 960 to 1920 on that
            // overlay is 640 pixels wide.
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(right - left, bottom - top);
            lp.leftMargin = left;
            lp.topMargin = top;
            z.container.setLayoutParams(lp);
        }
    }

    public final void release() {
        this.released = true;
        for (ZoneController z : slots) {
            // Raising runCount makes any DeferredAction2 already queued for this zone skip its
            // next call, since its captured generation no longer matches.
            z.runCount++;
            z.finishItem(true);
            if (z.widgetView != null) z.widgetView.release();
            if (z.videoPlayer != null) z.videoPlayer.release();
            z.imageView.setImageDrawable(null);
        }
        slots.clear();
        // Removes the overlay only if it is still attached to this parent.
        if (overlay.getParent() == parent) parent.removeView(overlay);
    }

    public final void setPaused(boolean value) {
        if (paused == value) return;
        paused = value;
        for (ZoneController z : slots) {
            if (z.host.paused) z.startTiming();
            else z.finishItem(false);
        }
    }
}
