package widget;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Per-key retry backoff, persisted as a text journal in shared preferences:
 * a header line "1,epoch,budget" followed by one "key,value,retryAt,tier" line
 * per entry.
 */
public final class BackoffJournal {
    /**
     * Caps the retry delay at 30 minutes, which is 1,800,000 ms.
     */
    public static final long MAX_BACKOFF_MS = 30 * 60_000L;
    public static final int MAX_TIER = 4;
    public final PendingMarker marker;
    /** Per key: {value 0..4, earliest retry time, failure tier 0..4}. */
    public final LinkedHashMap<String, long[]> entries = new LinkedHashMap<>();
    /**
     * Stays -1 when no journal is stored, and the journal still counts as usable then.
     */
    public long epoch = -1L;
    public long budget;
    public boolean usable = true;

    /** Loads the journal; any malformed or unreadable content marks it unusable. */
    public BackoffJournal(PendingMarker marker) {
        this.marker = marker;
        try {
            String raw = marker.store.budgetPreferences.getString("journal", null);
            if (raw == null || raw.isEmpty()) return;
            // Journals longer than 65,536 characters are refused before being split.
            if (raw.length() > 64 * 1024) throw new IllegalArgumentException();
            String[] lines = raw.split("\\n");
            String[] header = lines[0].split(",");
            if (header.length != 3 || !header[0].equals("1")) throw new IllegalArgumentException();
            epoch = Long.parseLong(header[1]);
            budget = Long.parseLong(header[2]);
            // The budget must be 0..536870912, and there can be at most 256 entry lines after the
            // header.
            if (epoch < 0L || budget < 0L
                    || budget > 536870912L || lines.length > 257)
                throw new IllegalArgumentException();
            for (int i = 1; i < lines.length; i++) {
                String[] f = lines[i].split(",");
                // A key is 64 lowercase hex digits, a colon, then a positive integer with no
                // leading zero.
                if (f.length != 4 || !f[0].matches("[a-f0-9]{64}:[1-9][0-9]*"))
                    throw new IllegalArgumentException();
                long[] n = {
                    Long.parseLong(f[1]), Long.parseLong(f[2]), Long.parseLong(f[3])
                };
                if (n[0] < 0L || n[0] > MAX_TIER
                        || n[1] < 0L || n[2] < 0L || n[2] > MAX_TIER)
                    throw new IllegalArgumentException();
                entries.put(f[0], n);
            }
        } catch (Exception ignored) {
            // Entries parsed before the failure stay in the map, but recordAttempt ignores them
            // once the journal is unusable.
            usable = false;
        }
    }

    /** Per-key doubling backoff; a success resets the retry time and tier.
     * Unknown keys and an unusable journal are ignored. */
    public synchronized void recordAttempt(long now, String fingerprint, boolean succeeded) {
        long[] entry = entries.get(fingerprint);
        if (!usable || entry == null) return;
        if (succeeded) {
            entry[1] = 0L;
            entry[2] = 0L;
        } else {
            // The tier is at least 1 here, so the shift below is 0..3.
            entry[2] = Math.min(MAX_TIER, entry[2] + 1);
            // The delay doubles per tier: tier 1 gives 60 s, 2 gives 120 s, 3 gives 240 s, 4 gives
            // 480 s.
            long intervalMs = Math.min(MAX_BACKOFF_MS, 60_000L << (int) (entry[2] - 1));
            // A failure only ever pushes the retry time later, never earlier.
            entry[1] = Math.max(entry[1], now + intervalMs);
        }
        persist();
    }

    /** Writes the journal back; on failure marks it unusable and returns false. */
    public boolean persist() {
        // Written in the same header-then-entries layout the constructor parses.
        StringBuilder s = new StringBuilder("1," + epoch + "," + budget);
        for (Map.Entry<String, long[]> en : entries.entrySet()) {
            long[] n = en.getValue();
            s.append('\n').append(en.getKey())
                    .append(',').append(n[0]).append(',').append(n[1]).append(',').append(n[2]);
        }
        try {
            if (marker.store.budgetPreferences.edit()
                    .putString("journal", s.toString()).commit()) return true;
        } catch (Exception ignored) {
            // Handled below like a failed commit.
        }
        usable = false;
        return false;
    }
}
