/*
 * Immutable value object for one screen content snapshot: pairing and license state, display
 * settings, the main playlist, optional zone layout and zone playlists, and sync settings. The
 * equals, hashCode and toString methods compare, hash and print every field in the same order, so
 * two snapshots are equal only when every field matches.
 */
package widget;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.json.JSONObject;

public final class ScreenContent {
    public final boolean paired;
    public final String companyId;
    public final boolean licensed;
    public final String licenseExpiresAt;
    /**
     * Compared exactly in equals, so two snapshots with identical content but different server
     * times are not equal.
     */
    public final long serverTimeMs;
    public final String orientation;
    public final int contentRotation;
    /**
     * Boxed so that a missing brightness can be null. equals and hashCode handle null through
     * Objects.equals and a zero hash.
     */
    public final Integer displayBrightness;
    public final List<ScreenMedia> playlist;
    public final String snapshotVersion;
    public final JSONObject zoneLayout;
    /**
     * Keyed by zone id. The constructor takes a LinkedHashMap, so zones keep their insertion order
     * when iterated.
     */
    public final Map<String, List<ScreenMedia>> zones;
    public final SyncConfig sync;

    public ScreenContent(boolean paired, String companyId, boolean licensed, String licenseExpiresAt,
            long serverTimeMs, String orientation, int contentRotation, Integer displayBrightness,
            List<ScreenMedia> playlist, String snapshotVersion, JSONObject zoneLayout,
            LinkedHashMap<String, List<ScreenMedia>> zones, SyncConfig sync) {
        this.paired = paired;
        this.companyId = companyId;
        this.licensed = licensed;
        this.licenseExpiresAt = licenseExpiresAt;
        this.serverTimeMs = serverTimeMs;
        this.orientation = orientation;
        this.contentRotation = contentRotation;
        this.displayBrightness = displayBrightness;
        this.playlist = playlist;
        this.snapshotVersion = snapshotVersion;
        this.zoneLayout = zoneLayout;
        this.zones = zones;
        this.sync = sync;
    }

    /**
     * Fields are checked in declaration order, and the first difference returns false. Lists and
     * maps compare element by element through their own equals.
     */
    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof ScreenContent)) {
            return false;
        }
        ScreenContent other = (ScreenContent) o;
        if (paired != other.paired) {
            return false;
        }
        if (!Objects.equals(companyId, other.companyId)) {
            return false;
        }
        if (licensed != other.licensed) {
            return false;
        }
        if (!Objects.equals(licenseExpiresAt, other.licenseExpiresAt)) {
            return false;
        }
        if (serverTimeMs != other.serverTimeMs) {
            return false;
        }
        if (!Objects.equals(orientation, other.orientation)) {
            return false;
        }
        if (contentRotation != other.contentRotation) {
            return false;
        }
        if (!Objects.equals(displayBrightness, other.displayBrightness)) {
            return false;
        }
        if (!Objects.equals(playlist, other.playlist)) {
            return false;
        }
        if (!Objects.equals(snapshotVersion, other.snapshotVersion)) {
            return false;
        }
        // JSONObject does not override equals, so two separately parsed but identical layouts
        // compare as unequal here.
        if (!Objects.equals(zoneLayout, other.zoneLayout)) {
            return false;
        }
        if (!Objects.equals(zones, other.zones)) {
            return false;
        }
        if (!Objects.equals(sync, other.sync)) {
            return false;
        }
        return true;
    }

    /**
     * Standard 31-multiplier chain. For example, paired true gives Boolean.hashCode 1231, and 1231
     * * 31 = 38161 starts the chain. playlist and zones are hashed without null checks, so both
     * must be non-null.
     */
    @Override
    public final int hashCode() {
        int result = Boolean.hashCode(paired) * 31;
        result = (result + (companyId == null ? 0 : companyId.hashCode())) * 31;
        result = (Boolean.hashCode(licensed) + result) * 31;
        result = (result + (licenseExpiresAt == null ? 0 : licenseExpiresAt.hashCode())) * 31;
        result = (Long.hashCode(serverTimeMs) + result) * 31;
        result = (result + (orientation == null ? 0 : orientation.hashCode())) * 31;
        result = (Integer.hashCode(contentRotation) + result) * 31;
        result = (result + (displayBrightness == null ? 0 : displayBrightness.hashCode())) * 31;
        result = (playlist.hashCode() + result) * 31;
        result = (result + (snapshotVersion == null ? 0 : snapshotVersion.hashCode())) * 31;
        // JSONObject falls back to the identity hash, in line with the identity comparison in
        // equals.
        result = (result + (zoneLayout == null ? 0 : zoneLayout.hashCode())) * 31;
        result = (zones.hashCode() + result) * 31;
        return result + (sync != null ? sync.hashCode() : 0);
    }

    /**
     * Prints every field, nested playlists and zones included, so the result can be long for large
     * snapshots.
     */
    @Override
    public final String toString() {
        return "ScreenContent(paired=" + paired + ", companyId=" + companyId + ", licensed=" + licensed
                + ", licenseExpiresAt=" + licenseExpiresAt + ", serverTimeMs=" + serverTimeMs + ", orientation="
                + orientation + ", contentRotation=" + contentRotation + ", displayBrightness=" + displayBrightness
                + ", playlist=" + playlist + ", snapshotVersion=" + snapshotVersion + ", zoneLayout=" + zoneLayout
                + ", zones=" + zones + ", sync=" + sync + ")";
    }
}
