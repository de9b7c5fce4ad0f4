package kiosk;

import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.content.res.Resources;

/** A cached colour state list with the configuration and theme hash (0 for none) it was built for. */
public final class ColorStateListEntry {
    public final ColorStateList list;
    public final Configuration configuration;
    public final int themeHash;

    public ColorStateListEntry(ColorStateList list, Configuration configuration, Resources.Theme theme) {
        this.list = list;
        this.configuration = new Configuration(configuration);
        this.themeHash = theme == null ? 0 : theme.hashCode();
    }
}
