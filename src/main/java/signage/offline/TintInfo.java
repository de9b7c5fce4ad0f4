package signage.offline;

import android.content.res.ColorStateList;
import android.graphics.PorterDuff;

/** Tint info of an image: a colour state list and a blend mode, each null when unset. */
public final class TintInfo {
    public ColorStateList tintList;
    public PorterDuff.Mode tintMode;
}
