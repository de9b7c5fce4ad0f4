/*
 * One listener class serves two targets. target must be a MainActivity when mode is 0 and a
 * ZoneManager otherwise, or the cast in onLayoutChange throws a ClassCastException.
 */
package widget;

import android.view.View;

import com.lanleto.signage.MainActivity;

/** Forwards layout changes to MainActivity (mode 0) or re-lays out a ZoneManager. */
public final class LayoutChangeListener
        implements View.OnLayoutChangeListener {
    public final int mode;
    public final Object target;

    public LayoutChangeListener(int mode, Object target) {
        this.mode = mode;
        this.target = target;
    }

    @Override
    public final void onLayoutChange(
            View v,
            int left,
            int top,
            int right,
            int bottom,
            int oldLeft,
            int oldTop,
            int oldRight,
            int oldBottom) {
        switch (mode) {
            case 0: {
                // The view and all eight bound values are passed through unchanged.
                MainActivity.onStageLayoutChange(
                        (MainActivity) target, v, left, top, right, bottom,
                        oldLeft, oldTop, oldRight, oldBottom);
                return;
            }
            default: {
                ((ZoneManager) target).layoutSlots();
                return;
            }
        }
    }
}
