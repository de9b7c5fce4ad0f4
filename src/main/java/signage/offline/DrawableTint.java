package signage.offline;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;

/** Applies tint info to a drawable. */
public final class DrawableTint {
    private DrawableTint() {
    }

    /**
     * Filters [drawable] with the colour of [tint]'s list for [state] in its mode (SRC_IN when
     * unset); without a list the filter is cleared.
     */
    public static void apply(Drawable drawable, TintInfo tint, int[] state) {
        ColorStateList list = tint.tintList;
        if (list == null) {
            drawable.clearColorFilter();
            return;
        }
        PorterDuff.Mode mode = tint.tintMode != null ? tint.tintMode : PorterDuff.Mode.SRC_IN;
        drawable.setColorFilter(new PorterDuffColorFilter(list.getColorForState(state, Color.TRANSPARENT), mode));
    }
}
