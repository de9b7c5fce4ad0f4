/*
 * Immutable record of a layout JSON object, a zone map, a main list and an optional version
 * string, with equality, hashing and toString over all four fields.
 */
package widget;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public final class CachedZones {
    public final JSONObject layout;
    public final List main;
    public final Map zones;
    public final String version;

    public CachedZones(JSONObject layout, Map zones, List main, String version) {
        // Only layout is checked for null here; zones and main are stored as given, and version
        // may be null.
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(layout, "layout");
        this.layout = layout;
        this.zones = zones;
        this.main = main;
        this.version = version;
    }

    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof CachedZones)) {
            return false;
        }
        CachedZones cachedZones = (CachedZones) other;
        return kotlin.jvm.internal.Intrinsics.areEqual(this.layout, cachedZones.layout) && kotlin.jvm.internal.Intrinsics.areEqual(this.zones, cachedZones.zones) && kotlin.jvm.internal.Intrinsics.areEqual(this.main, cachedZones.main) && kotlin.jvm.internal.Intrinsics.areEqual(this.version, cachedZones.version);
    }

    public int hashCode() {
        // The hash folds in layout, zones, main and then version, multiplying by 31 between steps,
        // with a null version adding 0: ((layout*31+zones)*31+main)*31+version.
        int hash = this.zones.hashCode() + (this.layout.hashCode() * 31);
        int hashWithMain = (this.main.hashCode() + (hash * 31)) * 31;
        String version = this.version;
        return hashWithMain + (version == null ? 0 : version.hashCode());
    }

    public String toString() {
        StringBuilder sb = new StringBuilder("CachedZones(layout=");
        sb.append(this.layout);
        sb.append(", zones=");
        sb.append(this.zones);
        sb.append(", main=");
        sb.append(this.main);
        sb.append(", version=");
        sb.append(this.version);
        sb.append(")");
        return sb.toString();
    }
}
