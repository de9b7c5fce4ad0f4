/*
 * Carries two optional strings, popup and uploadId, with equality, hashing and toString over both;
 * either may be null.
 */
package widget;

public final class ConsoleDirective {
    public final String popup;
    public final String uploadId;

    public ConsoleDirective(String popup, String uploadId) {
        this.popup = popup;
        this.uploadId = uploadId;
    }

    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof ConsoleDirective)) {
            return false;
        }
        ConsoleDirective consoleDirective = (ConsoleDirective) other;
        // The comparison is null-safe, so two directives with both fields null are equal.
        return kotlin.jvm.internal.Intrinsics.areEqual(this.popup, consoleDirective.popup) && kotlin.jvm.internal.Intrinsics.areEqual(this.uploadId, consoleDirective.uploadId);
    }

    public int hashCode() {
        String popup = this.popup;
        // Null strings hash as 0, so a null popup with an uploadId hashing to 7 gives 7, and both
        // null gives 0.
        int hash = (popup == null ? 0 : popup.hashCode()) * 31;
        String uploadId = this.uploadId;
        return hash + (uploadId != null ? uploadId.hashCode() : 0);
    }

    public String toString() {
        StringBuilder sb = new StringBuilder("ConsoleDirective(popup=");
        sb.append(this.popup);
        sb.append(", uploadId=");
        sb.append(this.uploadId);
        sb.append(")");
        return sb.toString();
    }
}
