/*
 * Holds one update as an immutable value. Two updates are equal only when all five fields match,
 * and hashCode and toString read the same five fields.
 */
package widget;

import kotlin.jvm.internal.Intrinsics;

import support.HashCombiner;

/*
 * Metadata for a signage firmware update.
 */
public final class FirmwareUpdate {
    public final String releaseId;
    public final String version;
    public final String url;
    public final String sha256;
    public final long sizeBytes;

    public FirmwareUpdate(final String releaseId, final String version, final String url, final String sha256, final long sizeBytes) {
        this.releaseId = releaseId;
        this.version = version;
        this.url = url;
        this.sha256 = sha256;
        this.sizeBytes = sizeBytes;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        else {
            if (!(other instanceof FirmwareUpdate)) {
                return false;
            }
            else {
                FirmwareUpdate that = (FirmwareUpdate)other;
                // areEqual compares the strings by equals and also accepts null on both sides.
                if (!Intrinsics.areEqual(this.releaseId, that.releaseId)) {
                    return false;
                }
                else if (!Intrinsics.areEqual(this.version, that.version)) {
                    return false;
                }
                else if (!Intrinsics.areEqual(this.url, that.url)) {
                    return false;
                }
                else if (!Intrinsics.areEqual(this.sha256, that.sha256)) {
                    return false;
                }
                // sizeBytes is a primitive long and is compared with ==, so it needs no null
                // check.
                return this.sizeBytes == that.sizeBytes;
            }
        }
    }

    @Override
    public int hashCode() {
        // Seeds the hash with releaseId's hash times 31. It then passes 31 and version, url and
        // sha256 in turn to HashCombiner.combine, so releaseId must be non-null here.
        int hash = HashCombiner.combine(HashCombiner.combine(HashCombiner.combine(this.releaseId.hashCode() * 31, 31, this.version), 31, this.url), 31, this.sha256);
        // Long.hashCode XORs the high and low 32 bits. For example, sizeBytes 1024 contributes
        // 1024, and this is added to the hash without a further multiply.
        return Long.hashCode(this.sizeBytes) + hash;
    }

    @Override
    public String toString() {
        StringBuilder builder = (new StringBuilder()).append("FirmwareUpdate(releaseId=").append(this.releaseId).append(", version=").append(this.version).append(", url=");
        return builder.append(this.url).append(", sha256=").append(this.sha256).append(", sizeBytes=").append(this.sizeBytes).append(")").toString();
    }
}
