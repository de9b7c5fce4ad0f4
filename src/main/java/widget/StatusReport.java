/*
 * Value holder for a firmware status entry with release, version, status and an optional message.
 * It provides field-wise equality, a hash and a readable string. Two reports are equal only when
 * all four fields match, and a null field is equal only to null.
 */
package widget;

public final class StatusReport {
    public final String release;
    public final String version;
    public final String status;
    public final String message;

    public StatusReport(String release, String version, String status, String message) {
        this.release = release;
        this.version = version;
        this.status = status;
        this.message = message;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof StatusReport)) {
            return false;
        }
        StatusReport statusReport = (StatusReport) obj;
        if (!kotlin.jvm.internal.Intrinsics.areEqual(this.release, statusReport.release)) {
            return false;
        }
        if (!kotlin.jvm.internal.Intrinsics.areEqual(this.version, statusReport.version)) {
            return false;
        }
        if (!kotlin.jvm.internal.Intrinsics.areEqual(this.status, statusReport.status)) {
            return false;
        }
        if (!kotlin.jvm.internal.Intrinsics.areEqual(this.message, statusReport.message)) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        // Folds release, version and status through HashCombiner with multiplier 31, then adds the
        // message hash, or 0 when message is null. release must be non-null here or hashCode
        // throws NullPointerException; version and status go to combine as they are.
        int hash = support.HashCombiner.combine(support.HashCombiner.combine(this.release.hashCode() * 31, 31, this.version), 31, this.status);
        String str = this.message;
        return hash + (str == null ? 0 : str.hashCode());
    }

    @Override
    public final String toString() {
        // Produces text such as StatusReport(release=r1, version=2.0, status=failed,
        // message=null); null fields print as null.
        StringBuilder sb = new StringBuilder("StatusReport(release=");
        sb.append(this.release);
        sb.append(", version=");
        sb.append(this.version);
        sb.append(", status=");
        sb.append(this.status);
        sb.append(", message=");
        sb.append(this.message);
        sb.append(")");
        return sb.toString();
    }
}
