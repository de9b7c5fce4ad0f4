/*
 * Pairs a Resources with the Theme it was resolved against, so that ColorStateListCache.ENTRIES
 * finds entries by equal value rather than by the same key object.
 */
package kiosk;

import android.content.res.Resources;

import java.util.Objects;

/** Key of the colour-state-list cache: the resources and the theme they were resolved with. */
public final class ColorStateListKey {
    public final Resources resources;
    public final Resources.Theme theme;

    public ColorStateListKey(Resources resources, Resources.Theme theme) {
        this.resources = resources;
        this.theme = theme;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof ColorStateListKey)) return false;
        ColorStateListKey key = (ColorStateListKey) other;
        // resources must not be null here, and a null theme matches only another null theme.
        return resources.equals(key.resources) && Objects.equals(theme, key.theme);
    }

    @Override
    public int hashCode() {
        return Objects.hash(resources, theme);
    }
}
