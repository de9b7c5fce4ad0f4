/*
 * Immutable value of serverAt, elapsedAt and boot, with equals, hashCode and toString covering all
 * three.
 */
package widget;

public final class TimeAnchor {

    public final long serverAt;

    public final long elapsedAt;

    public final int boot;

    public TimeAnchor(long serverAt, long elapsedAt, int boot) {
        this.serverAt = serverAt;
        this.elapsedAt = elapsedAt;
        this.boot = boot;
    }

    @Override
    public final String toString() {
        return "TimeAnchor(serverAt=" + serverAt + ", elapsedAt=" + elapsedAt + ", boot=" + boot + ")";
    }

    @Override
    public final int hashCode() {
        // Combines the three field hashes with the usual 31 multiplier, in the same order that
        // equals compares them.
        int result = Long.hashCode(serverAt);
        result = 31 * result + Long.hashCode(elapsedAt);
        result = 31 * result + Integer.hashCode(boot);
        return result;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof TimeAnchor)) return false;
        TimeAnchor otherAnchor = (TimeAnchor) other;
        if (this.serverAt != otherAnchor.serverAt) return false;
        if (this.elapsedAt != otherAnchor.elapsedAt) return false;
        if (this.boot != otherAnchor.boot) return false;
        return true;
    }
}
