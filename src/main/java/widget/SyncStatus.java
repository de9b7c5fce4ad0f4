/*
 * Mutable sync result holding a completion flag, an error flag and a message, which default to
 * false, false and null.
 */
package widget;

public final class SyncStatus {

    public boolean complete;

    public boolean hasError;

    public String errorMessage;
}
