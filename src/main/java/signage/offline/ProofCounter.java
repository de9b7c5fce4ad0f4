package signage.offline;

import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import common.PrefsReader;

import kotlin.jvm.functions.Function1;
import kotlin.text.StringsKt;

/**
 * The playback proofs not yet sent, oldest first, kept in the proof preferences so they survive a
 * restart. At most MAX_QUEUED are kept: appending to a full queue drops the oldest, and every
 * dropped proof is added to "dropped_count" (stored as a string), which ProofStore.droppedCount
 * reads for the heartbeat. A queue that cannot be written disables the counter.
 */
public final class ProofCounter {
    public static final int MAX_QUEUED = 500;
    public PrefsReader store;
    public Function1 journal;
    public volatile boolean disabled;

    public final synchronized void append(final JSONObject proof) {
        if (this.disabled) {
            return;
        }
        final JSONArray queue = load();
        queue.put(proof);
        final int drop = queue.length() - MAX_QUEUED;
        if (drop <= 0) {
            save(queue, 0);
            return;
        }
        save(slice(queue, drop, queue.length()), drop);
        this.journal.invoke("proof queue full, dropped " + drop);
    }

    /** The first max queued proofs, oldest first. */
    public final synchronized JSONArray pending(final int max) {
        final JSONArray queue = load();
        return slice(queue, 0, Math.max(0, Math.min(max, queue.length())));
    }

    /** Drops the first count proofs, after they were sent. */
    public final synchronized void remove(final int count) {
        final JSONArray queue = load();
        save(slice(queue, Math.max(0, Math.min(count, queue.length())), queue.length()), 0);
    }

    private JSONArray load() {
        try {
            return new JSONArray(this.store.getOrDefault("proof_queue", "[]"));
        } catch (JSONException e) {
            this.journal.invoke("proof queue unreadable: " + e.getMessage());
            return new JSONArray();
        }
    }

    private void save(final JSONArray queue, final int dropped) {
        final SharedPreferences.Editor editor = this.store.edit().putString("proof_queue", queue.toString());
        if (dropped > 0) {
            final Long before = StringsKt.toLongOrNull(this.store.getOrDefault("dropped_count", "0"));
            final long total = (before == null || before < 0L ? 0L : before) + dropped;
            editor.putString("dropped_count", String.valueOf(total));
        }
        if (!editor.commit()) {
            this.disabled = true;
            this.journal.invoke("proof queue write failed, proofs disabled");
        }
    }

    private static JSONArray slice(final JSONArray queue, final int from, final int to) {
        final JSONArray part = new JSONArray();
        for (int i = from; i < to; i++) {
            part.put(queue.opt(i));
        }
        return part;
    }
}
