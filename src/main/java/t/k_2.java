package t;

import android.content.res.Resources;

import java.util.Objects;

/** Key of the colour-state-list cache: the resources and the theme they were resolved with. */
public final class k_2 {
    public final Resources a;
    public final Resources.Theme b;

    public k_2(Resources resources, Resources.Theme theme) {
        this.a = resources;
        this.b = theme;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof k_2)) return false;
        k_2 key = (k_2) other;
        return a.equals(key.a) && Objects.equals(b, key.b);
    }

    @Override
    public int hashCode() {
        return Objects.hash(a, b);
    }
}
