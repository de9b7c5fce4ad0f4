/*
 * Holds a full-screen FrameLayout container, a main-thread Handler and a list of player
 * controllers for an overlay, plus a destroyed flag that the helpers check. The static helpers
 * play a short fade or slide entry animation, parse "#RRGGBB" colors with a fallback, and run a
 * callback at most once while the overlay is alive.
 */
package widget;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Pattern;

import kotlin.jvm.functions.Function0;

public final class ScreenOverlay {
    /**
     * Checked by runOnce and by layout listeners, which stop acting once the flag is set.
     */
    public boolean destroyed;
    public final Context context;
    public final FrameLayout container;
    public final Handler handler;
    public final ArrayList<PlayerController> animations;

    public ScreenOverlay(Context context) {
        this.context = context;
        container = new FrameLayout(context);
        // Bound to the main looper, so posted work runs on the UI thread whatever thread posts it.
        handler = new Handler(Looper.getMainLooper());
        animations = new ArrayList<>();
    }

    /**
     * Only "fade" and "slide" animate; any other string leaves the view unchanged. Both run for
     * 700 ms.
     */
    public static void animateTransition(View view, String type) {
        ObjectAnimator animator;
        if (type.equals("fade")) {
            animator = ObjectAnimator.ofFloat(view, "alpha", new float[]{0.0F, 1.0F});
        } else {
            if (!type.equals("slide")) {
                return;
            }
            // The view starts 80 pixels below its place and moves up into position.
            animator = ObjectAnimator.ofFloat(view, "translationY", new float[]{80.0F, 0.0F});
        }
        animator.setDuration(700L);
        animator.start();
    }

    /**
     * Only the six-digit "#RRGGBB" form is accepted. "#FF0000" gives red, while "#F00" or
     * "#80FF0000" keep the default. A null value throws inside the try and also returns the
     * default.
     */
    public static int parseColorOrDefault(int defaultColor, String value) {
        try {
            Pattern pattern = Pattern.compile("#[0-9a-fA-F]{6}");
            if (pattern.matcher(value).matches()) {
                defaultColor = Color.parseColor(value);
            }
        } catch (Exception e) {}
        return defaultColor;
    }

    // Invokes the callback at most once, and only while the overlay is alive
    public static final void runOnce(ScreenOverlay overlay, AtomicBoolean fired, Function0 callback) {
        // destroyed is checked before compareAndSet, so a destroyed overlay does not use up the
        // flag. Among live callers, only the first to swap false to true invokes the callback.
        if (!overlay.destroyed && fired.compareAndSet(false, true)) {
            callback.invoke();
        }
    }
}
