/*
 * Holds one remote command's id and action as an immutable value, with equality, hashing and
 * printing over both fields.
 */
package widget;

import kotlin.jvm.internal.Intrinsics;

public final class RemoteCommand {
    public final String id;
    public final String action;

    public RemoteCommand(final String id, final String action) {
        this.id = id;
        this.action = action;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        else {
            if (!(other instanceof RemoteCommand)) {
                return false;
            }
            else {
                RemoteCommand that = (RemoteCommand)other;
                if (!Intrinsics.areEqual(this.id, that.id)) {
                    return false;
                }
                return Intrinsics.areEqual(this.action, that.action);
            }
        }
    }

    @Override
    public int hashCode() {
        // Both fields are dereferenced, so hashCode needs them non-null. For example, id "a" and
        // action "b" hash to 97*31 + 98 = 3105.
        int idHash = this.id.hashCode();
        return idHash * 31 + this.action.hashCode();
    }

    @Override
    public String toString() {
        return "RemoteCommand(id=" + this.id + ", action=" + this.action + ")";
    }
}
