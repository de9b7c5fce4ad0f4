package signage.offline;

import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;

/** Drawable fixes and tint-mode parsing for the image helper. */
public final class DrawableSupport {
    private DrawableSupport() {
    }

    /**
     * A ColorStateListDrawable on API 29 and 30 keeps a stale colour until its state changes, so the
     * state is changed once and restored.
     */
    public static void fixDrawable(Drawable drawable) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && Build.VERSION.SDK_INT < Build.VERSION_CODES.S
                && "android.graphics.drawable.ColorStateListDrawable".equals(drawable.getClass().getName())) {
            int[] state = drawable.getState();
            drawable.setState(state.length == 0 ? new int[]{android.R.attr.state_checked} : new int[0]);
            drawable.setState(state);
        }
    }

    /** Maps a tintMode attribute value to its mode; any other value gives [defaultMode]. */
    public static PorterDuff.Mode parseTintMode(int value, PorterDuff.Mode defaultMode) {
        switch (value) {
            case 3:
                return PorterDuff.Mode.SRC_OVER;
            case 5:
                return PorterDuff.Mode.SRC_IN;
            case 9:
                return PorterDuff.Mode.SRC_ATOP;
            case 14:
                return PorterDuff.Mode.MULTIPLY;
            case 15:
                return PorterDuff.Mode.SCREEN;
            case 16:
                return PorterDuff.Mode.ADD;
            default:
                return defaultMode;
        }
    }
}
