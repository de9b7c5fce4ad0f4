/*
 * Records proof-of-play entries. recordPlayback turns one finished playback into a JSON record and
 * hands it to a ProofCounter. The constructor wires that counter to a PrefsReader store and a
 * MessageFormatter journal, both built on this object. storeSnapshot saves the current snapshot
 * version and the joined item keys, and droppedCount reads a counter from the counter's store. The
 * public methods are synchronized, so calls from several threads run one at a time.
 */
package widget;

import android.content.Context;
import android.content.SharedPreferences;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;
import java.util.regex.Pattern;

import org.json.JSONObject;

import common.PrefsReader;

import kotlin.collections.CollectionsKt;
import kotlin.text.StringsKt;

import kiosk.KioskSupport;

import signage.offline.ProofCounter;

public final class ProofStore {
    public final Context appContext;
    public final SharedPreferences proofPrefs;
    public final SharedPreferences licensePrefs;
    public final ProofCounter counter;

    public ProofStore(final Context context) {
        this.appContext = context.getApplicationContext();
        this.proofPrefs = context.getSharedPreferences("lanleto_android_proofs", 0);
        this.licensePrefs = context.getSharedPreferences("lanleto_license", 0);
        final PrefsReader store = new PrefsReader(19, this);
        final MessageFormatter journal = new MessageFormatter(4, this);
        final ProofCounter proofCounter = new ProofCounter();
        proofCounter.store = store;
        proofCounter.journal = journal;
        this.counter = proofCounter;
    }

    public final synchronized void recordPlayback(final String snapshotVersion, final int itemIndex, final ScreenMedia item, final long n2, final long n3, final String zoneId) {
        try {
            // A missing expiry reads as 0. It then fails the getLong > n2 test, so the duration
            // becomes 0 and the entry is skipped.
            final long getLong = this.licensePrefs.getLong("expires_at_ms", 0L);
            // Playback time is capped at the license expiry; only 1 s to 24 h is recorded.
            final long min = (n2 > 0L && n3 > 0L && getLong > n2) ? Math.min(n3, getLong - n2) : 0L;
            // Example: start 1000000, played 60000 and expiry 1030000 give min(60000, 30000) =
            // 30000 ms, which is recorded. Durations of 500 ms or 25 h are skipped.
            if (min < 1000L || min > 86400000L) {
                return;
            }
            // Each record gets a fresh UUID, and the item URL is cut to its first 2048 characters.
            final JSONObject jsonObject = new JSONObject().put("id", UUID.randomUUID().toString()).put("snapshot_version", snapshotVersion).put("item_index", itemIndex).put("item_url", StringsKt.take(item.url, 2048)).put("item_type", item.type);
            final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
            // Start times are written in UTC with milliseconds, so epoch 0 becomes
            // "1970-01-01T00:00:00.000Z".
            dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
            jsonObject.put("started_at", dateFormat.format(new Date(n2))).put("duration_ms", min);
            if (zoneId != null) {
                jsonObject.put("zone_id", zoneId);
            }
            this.counter.append(jsonObject);
        }
        catch (Throwable thrown) {
            // Anything thrown, including the checked JSONException from put, leaves the method
            // unwrapped.
            throw rethrow(thrown);
        }
    }

    public final synchronized long droppedCount() {
        // A missing or non-numeric value yields 0. A parsed value goes through
        // KioskSupport.atLeast with 0 as the floor.
        final Long n = StringsKt.toLongOrNull(this.counter.store.getOrDefault("dropped_count", "0"));
        if (n != null) {
            return KioskSupport.atLeast(n, 0L);
        }
        return 0L;
    }

    public final synchronized void storeSnapshot(final String version, final List list) {
        // The version must be exactly 24 lowercase hex characters. A null, blank or other version,
        // or a disabled counter, leaves the stored snapshot unchanged.
        if (version == null || StringsKt.isBlank(version)) {
            return;
        }
        if (!Pattern.compile("[0-9a-f]{24}").matcher(version).matches()) {
            return;
        }
        if (this.counter.disabled) {
            return;
        }
        final SharedPreferences proofPrefs = this.proofPrefs;
        // commit() writes synchronously and reports success, which lets a failed write be logged
        // here.
        final boolean committed = proofPrefs.edit().putString("snapshot_version", version).putString("snapshot_items", CollectionsKt.joinToString(list, "|", "", "", -1, "...", TransformFunction.PROOF_ITEM_KEY)).commit();
        if (!committed) {
            PlayerSync.logger.appendLog(this.appContext, "warn", "proof snapshot write failed");
        }
    }

    // Rethrows checked exceptions without wrapping them.
    private static <T extends Throwable> RuntimeException rethrow(final Throwable thrown) throws T {
        throw (T) thrown;
    }
}
