/*
 * Keeps a pending switch both in memory and in a durable marker. requestSwitch sets it, and
 * confirmSwitch clears it only for the generation the caller saw.
 */
package widget;

public final class SwitchGate {
    public final PendingMarker store;
    public volatile boolean pending;
    public boolean committed;
    public volatile long generation;

    public SwitchGate(PendingMarker store) {
        this.store = store;
        MediaCache flags = store.store;
        // Pending when the marker file exists or the stored flag is set.
        pending = flags.pendingFile.exists() || flags.preferences.getBoolean("pending", false);
        // A pending state read back from storage is already recorded, so it counts as committed.
        committed = pending;
    }

    public final synchronized boolean requestSwitch(kotlin.jvm.functions.Function0 inspectState) {
        if (!pending) {
            pending = true;
            // Repeated requests while pending share one generation; it grows only on a
            // false-to-true change.
            generation++;
        }
        if (!committed) {
            boolean recorded = false;
            try {
                recorded = store.markPending();
            } catch (Exception ignored) {
            }
            // If writing the marker fails or throws, inspectState decides. While committed stays
            // false, each later request retries the write.
            committed = recorded || ((Boolean) inspectState.invoke()).booleanValue();
        }
        return committed;
    }

    public final synchronized boolean confirmSwitch(long observedGeneration) {
        // For example, a caller that saw generation 4 can clear only while generation is still 4.
        // A failed clear leaves pending set.
        if (!pending || observedGeneration != generation) return false;
        boolean cleared = false;
        try {
            cleared = store.clear();
        } catch (Exception ignored) {
        }
        if (!cleared) return false;
        pending = false;
        committed = false;
        return true;
    }

    public final boolean isCurrent(long observedGeneration) {
        return !pending && generation == observedGeneration;
    }
}
