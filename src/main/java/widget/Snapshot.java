/*
 * Immutable pair of a bitmap and its save time. equals compares the bitmaps with Objects.equals
 * and the times numerically.
 */
package widget;

import android.graphics.Bitmap;

import java.util.Objects;

public final class Snapshot {
    public final Bitmap bitmap;
    public final long savedAt;

    /**
     * savedAt comes first in the parameters, unlike the field order.
     */
    public Snapshot(long savedAt, Bitmap bitmap) {
        this.bitmap = bitmap;
        this.savedAt = savedAt;
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Snapshot)) {
            return false;
        }
        Snapshot other = (Snapshot) o;
        if (!Objects.equals(bitmap, other.bitmap)) {
            return false;
        }
        return savedAt == other.savedAt;
    }

    @Override
    public final int hashCode() {
        // Folds the bitmap's hash and savedAt with multiplier 31, the same two fields equals
        // compares.
        int result = bitmap.hashCode() * 31;
        return Long.hashCode(savedAt) + result;
    }

    @Override
    public final String toString() {
        return "Snapshot(bitmap=" + bitmap + ", savedAt=" + savedAt + ")";
    }
}
