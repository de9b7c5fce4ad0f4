package widget;

public final class PendingMarker {
    public final MediaCache store;

    public PendingMarker(MediaCache store) {
        this.store = store;
    }

    /** Creates and syncs the marker file, then sets the pending preference;
     * succeeds if either of the two was stored. */
    public boolean markPending() {
        // Opening the stream creates or empties the file, and sync forces it to storage before the
        // preference is written.
        boolean written;
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(store.pendingFile)) {
            out.getFD().sync();
            written = true;
        } catch (Exception failure) {
            written = false;
        }
        boolean committed = false;
        try {
            committed = store.preferences.edit().putBoolean("pending", true).commit();
        } catch (Exception ignored) {
            // Treated as not committed.
        }
        // Either record alone is enough to show the pending state, so only a double failure
        // reports false.
        return written || committed;
    }

    /** Removes the pending preference, then the marker file; false if either fails. */
    public boolean clear() {
        boolean cleared = false;
        try {
            cleared = store.preferences.edit().remove("pending").commit();
        } catch (Exception ignored) {
            // Treated as not cleared.
        }
        // The file is kept until the preference is gone, so a partial clear still leaves a pending
        // record.
        if (!cleared) return false;
        // A marker file that is already missing counts as cleared.
        return !store.pendingFile.exists() || store.pendingFile.delete();
    }
}
