/*
 * Immutable value holding an identifier and four integer edges, with equality, hashing and text
 * all built from the five fields in declaration order.
 */
package widget;

public final class Box {
    public final String id;
    public final int left;
    public final int top;
    public final int right;
    public final int bottom;

    public Box(String id, int left, int top, int right, int bottom) {
        this.id = id;
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
    }

    /**
     * Two boxes are equal only when the ids match, using a null-tolerant comparison, and all four
     * edges match; the first difference returns false.
     */
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof Box)) {
            return false;
        }
        Box that = (Box) obj;
        if (!kotlin.jvm.internal.Intrinsics.areEqual(this.id, that.id)) {
            return false;
        }
        if (this.left != that.left) {
            return false;
        }
        if (this.top != that.top) {
            return false;
        }
        if (this.right != that.right) {
            return false;
        }
        return this.bottom == that.bottom;
    }

    /**
     * Folds the fields with multiplier 31, and Integer.hashCode returns the int itself, so an id
     * hash h with left 1, top 2, right 3 and bottom 4 gives (((h*31+1)*31+2)*31+3)*31+4, wrapping
     * on overflow.
     */
    public final int hashCode() {
        int h = this.id.hashCode();
        h = (h * 31) + Integer.hashCode(this.left);
        h = (h * 31) + Integer.hashCode(this.top);
        h = (h * 31) + Integer.hashCode(this.right);
        return (h * 31) + Integer.hashCode(this.bottom);
    }

    public final String toString() {
        return "Box(id=" + this.id + ", left=" + this.left + ", top=" + this.top + ", right=" + this.right + ", bottom=" + this.bottom + ")";
    }
}
