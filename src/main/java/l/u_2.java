package l;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;

import signage.offline.V0;

/** Applies tint info to a drawable. */
public final class u_2 {
    private u_2() {
    }

    /**
     * Filters [drawable] with the colour of [tint]'s list for [state] in its mode (SRC_IN when
     * unset); without a list the filter is cleared.
     */
    public static void d(Drawable drawable, V0 tint, int[] state) {
        ColorStateList list = tint.tintList;
        if (list == null) {
            drawable.clearColorFilter();
            return;
        }
        PorterDuff.Mode mode = tint.tintMode != null ? tint.tintMode : PorterDuff.Mode.SRC_IN;
        drawable.setColorFilter(new PorterDuffColorFilter(list.getColorForState(state, Color.TRANSPARENT), mode));
    }
}
