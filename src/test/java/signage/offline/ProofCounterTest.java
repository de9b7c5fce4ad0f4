/*
 * Tests ProofStore's queue of playback proofs, reached through its counter field. When the queue
 * is full, the oldest proofs are dropped and counted for the heartbeat. The queue and the dropped
 * count survive a new ProofStore on the same Context. A proof is cut at the licence expiry read
 * from the lanleto_license preferences.
 */
package signage.offline;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import widget.ProofStore;
import widget.ScreenMedia;

@RunWith(RobolectricTestRunner.class)
public class ProofCounterTest {
    @Test
    public void fullQueueDropsOldestProofsAndCountsThemForTheHeartbeat() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        long now = System.currentTimeMillis();
        // The licence is set to run one day ahead. The second test shows that proofs starting at
        // the expiry are not queued, so this keeps every record here valid.
        app.getSharedPreferences("lanleto_license", 0).edit().putLong("expires_at_ms", now + 86_400_000L).commit();
        ProofStore store = new ProofStore(app);
        ScreenMedia item = new ScreenMedia("m1", "image", "https://cdn.example/a.png", 10, null, null, null, null, null, null);
        // This writes MAX_QUEUED + 3 proofs with item_index 0 upward, so the first three cannot
        // fit.
        for (int i = 0; i < ProofCounter.MAX_QUEUED + 3; i++) {
            store.recordPlayback("0123456789abcdef01234567", i, item, now, 10_000L, null);
        }
        assertEquals(3L, store.droppedCount());
        // pending(n) returns the oldest n without removing them. Indexes 0 to 2 were dropped, so
        // the head is 3, then 4.
        JSONArray oldest = store.counter.pending(2);
        assertEquals(3, oldest.getJSONObject(0).getInt("item_index"));
        assertEquals(4, oldest.getJSONObject(1).getInt("item_index"));

        // After a send the first proofs go; the queue and the count survive a restart.
        store.counter.remove(2);
        ProofStore restarted = new ProofStore(app);
        assertEquals(3L, restarted.droppedCount());
        // The queue was full and remove(2) took its two oldest entries, leaving MAX_QUEUED − 2,
        // with index 5 now first.
        assertEquals(ProofCounter.MAX_QUEUED - 2, restarted.counter.pending(Integer.MAX_VALUE).length());
        assertEquals(5, restarted.counter.pending(1).getJSONObject(0).getInt("item_index"));
    }

    @Test
    public void proofIsCappedAtTheLicenceExpiryAndNoneIsRecordedAfterIt() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        long start = System.currentTimeMillis();
        app.getSharedPreferences("lanleto_license", 0).edit().putLong("expires_at_ms", start + 30_000L).commit();
        ProofStore store = new ProofStore(app);
        ScreenMedia item = new ScreenMedia(null, "video", "https://cdn.example/v.mp4", 60, null, null, null, null, null, null);
        store.recordPlayback("0123456789abcdef01234567", 0, item, start, 60_000L, "z1");
        // This one starts at start + 30_000, exactly the expiry, and adds no entry.
        store.recordPlayback("0123456789abcdef01234567", 1, item, start + 30_000L, 60_000L, null);
        JSONArray queued = store.counter.pending(10);
        assertEquals(1, queued.length());
        // The 60_000 ms requested from start is cut to 30_000, the time left before the expiry,
        // and the zone id z1 is kept on the proof.
        assertEquals(30_000L, queued.getJSONObject(0).getLong("duration_ms"));
        assertEquals("z1", queued.getJSONObject(0).getString("zone_id"));
    }
}
