/*
 * Immutable value object holding one sync group setting: group id, role, key and playlist digest.
 * Equality compares all four strings null-safely, but hashCode reads each field directly.
 */
package widget;

import java.util.Objects;

public final class SyncConfig {
    public final String groupId;
    public final String role;
    public final String key;
    public final String playlistDigest;

    public SyncConfig(String groupId, String role, String key, String playlistDigest) {
        this.groupId = groupId;
        this.role = role;
        this.key = key;
        this.playlistDigest = playlistDigest;
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof SyncConfig)) {
            return false;
        }
        SyncConfig other = (SyncConfig) o;
        if (!Objects.equals(groupId, other.groupId)) {
            return false;
        }
        if (!Objects.equals(role, other.role)) {
            return false;
        }
        if (!Objects.equals(key, other.key)) {
            return false;
        }
        if (!Objects.equals(playlistDigest, other.playlistDigest)) {
            return false;
        }
        return true;
    }

    /**
     * Each field is hashed without a null check, so hashCode requires all four strings to be
     * non-null, even though equals accepts nulls.
     */
    @Override
    public final int hashCode() {
        int result = groupId.hashCode() * 31;
        result = (result + role.hashCode()) * 31;
        result = (result + key.hashCode()) * 31;
        return playlistDigest.hashCode() + result;
    }

    @Override
    public final String toString() {
        return "SyncConfig(groupId=" + groupId + ", role=" + role + ", key=" + key + ", playlistDigest="
                + playlistDigest + ")";
    }
}
