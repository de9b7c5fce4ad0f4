package t;

import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.content.res.Resources;

/** A cached colour state list with the configuration and theme hash (0 for none) it was built for. */
public final class j_2 {
    public final ColorStateList a;
    public final Configuration b;
    public final int c;

    public j_2(ColorStateList list, Configuration configuration, Resources.Theme theme) {
        this.a = list;
        this.b = new Configuration(configuration);
        this.c = theme == null ? 0 : theme.hashCode();
    }
}
