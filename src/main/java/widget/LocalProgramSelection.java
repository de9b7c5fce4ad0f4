/*
 * Holds a selected program as an immutable value. equals, hashCode and toString all cover the same
 * six fields in declaration order, and any field mismatch makes two selections unequal.
 */
package widget;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;

import kotlin.jvm.internal.Intrinsics;

public final class LocalProgramSelection {
    public final String campaignId;
    public final String deferred;
    public final List playlist;
    public final Map zones;
    public final JSONObject layout;
    public final String proofVersion;

    public LocalProgramSelection(final String campaignId, final String deferred, final List playlist, final Map zones, final JSONObject layout, final String proofVersion) {
        this.campaignId = campaignId;
        this.deferred = deferred;
        this.playlist = playlist;
        this.zones = zones;
        this.layout = layout;
        this.proofVersion = proofVersion;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        else {
            if (!(other instanceof LocalProgramSelection)) {
                return false;
            }
            else {
                LocalProgramSelection that = (LocalProgramSelection)other;
                if (!Intrinsics.areEqual(this.campaignId, that.campaignId)) {
                    return false;
                }
                else if (!Intrinsics.areEqual(this.deferred, that.deferred)) {
                    return false;
                }
                else if (!Intrinsics.areEqual(this.playlist, that.playlist)) {
                    return false;
                }
                else if (!Intrinsics.areEqual(this.zones, that.zones)) {
                    return false;
                }
                else if (!Intrinsics.areEqual(this.layout, that.layout)) {
                    return false;
                }
                return Intrinsics.areEqual(this.proofVersion, that.proofVersion);
            }
        }
    }

    @Override
    public int hashCode() {
        // campaignId, deferred and layout may be null and then hash as 0. playlist, zones and
        // proofVersion are dereferenced directly, so hashCode needs them non-null.
        String text = this.campaignId;
        int layoutHash = 0;
        int result;
        if (text == null) {
            result = 0;
        }
        else {
            result = text.hashCode();
        }

        text = this.deferred;
        int deferredHash;
        if (text == null) {
            deferredHash = 0;
        }
        else {
            deferredHash = text.hashCode();
        }

        // This is the usual 31-multiplier chain. For example, with campaignId and deferred null
        // and a playlist hash h, result becomes (0*31 + 0)*31 + h = h.
        result = (result * 31 + deferredHash) * 31 + this.playlist.hashCode();
        // The trailing *31 is applied here, so the layout hash below is added before the last
        // multiply and proofVersion's hash after it.
        result = (result * 31 + this.zones.hashCode()) * 31;
        JSONObject layout = this.layout;
        if (layout != null) {
            layoutHash = layout.hashCode();
        }

        return (result + layoutHash) * 31 + this.proofVersion.hashCode();
    }

    @Override
    public String toString() {
        StringBuilder builder = (new StringBuilder()).append("LocalProgramSelection(campaignId=").append(this.campaignId).append(", deferred=").append(this.deferred).append(", playlist=").append(this.playlist).append(", zones=").append(this.zones).append(", layout=");
        return builder.append(this.layout).append(", proofVersion=").append(this.proofVersion).append(")").toString();
    }
}
