/*
 * Immutable value that pairs a server time with an elapsed-time reading, plus a boot count and an
 * in-process flag. equals and hashCode both cover all four fields.
 */
package widget;

public final class LicenseAnchor {
    public final long serverAt;
    public final long elapsedAt;
    public final int bootCount;
    public final boolean fromThisProcess;

    /**
     * The parameter order (serverAt, bootCount, elapsedAt, flag) differs from the field order, so
     * callers must pass bootCount second.
     */
    public LicenseAnchor(long serverAt, int bootCount, long elapsedAt, boolean fromThisProcess) {
        this.serverAt = serverAt;
        this.elapsedAt = elapsedAt;
        this.bootCount = bootCount;
        this.fromThisProcess = fromThisProcess;
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof LicenseAnchor)) {
            return false;
        }
        LicenseAnchor other = (LicenseAnchor) o;
        if (serverAt != other.serverAt) {
            return false;
        }
        if (elapsedAt != other.elapsedAt) {
            return false;
        }
        if (bootCount != other.bootCount) {
            return false;
        }
        return fromThisProcess == other.fromThisProcess;
    }

    @Override
    public final int hashCode() {
        // Fields are folded with multiplier 31 in the order serverAt, elapsedAt, bootCount, flag.
        // These are the same fields equals compares, so equal anchors hash equally.
        int result = Long.hashCode(serverAt) * 31;
        result = (Long.hashCode(elapsedAt) + result) * 31;
        result = (Integer.hashCode(bootCount) + result) * 31;
        return Boolean.hashCode(fromThisProcess) + result;
    }

    @Override
    public final String toString() {
        return "LicenseAnchor(serverAt=" + serverAt + ", elapsedAt=" + elapsedAt + ", bootCount=" + bootCount + ", fromThisProcess=" + fromThisProcess + ")";
    }
}
