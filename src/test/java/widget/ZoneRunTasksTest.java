/*
 * Tests that delayed tasks of ZoneController act only for the run they were posted for, judged by
 * the zone's runCount. A RetryAction carries a run number and moves to the next item only when
 * that number matches. The timeout queued by handleReady clears startedAt only while its run is
 * current. The ZoneManager host is built on a plain Activity with a FrameLayout, with null for its
 * other collaborators.
 */
package widget;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.widget.FrameLayout;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import kotlin.jvm.internal.Ref;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import tasks.RetryAction;

/** The zone's delayed retry and timeout tasks act only on the run they were posted for. */
@RunWith(RobolectricTestRunner.class)
public class ZoneRunTasksTest {
    private ZoneManager host;

    @Before
    public void setUp() {
        Activity activity = Robolectric.buildActivity(Activity.class).get();
        host = new ZoneManager(activity, new FrameLayout(activity), null, null, null, null,
                new CompletionAction(1, new Ref.BooleanRef()));
    }

    private ZoneController zone(String type) {
        ScreenMedia a = new ScreenMedia(null, type, "https://displays.example/a", 10L, null, null, null, null, null, null);
        ScreenMedia b = new ScreenMedia(null, type, "https://displays.example/b", 10L, null, null, null, null, null, null);
        // Two items, so a move from index 0 to 1 shows in getCycleIndex().
        return new ZoneController(host, "left", Arrays.asList(a, b), null, "scene");
    }

    @Test
    public void failedItemMovesOnAfterTwoSecondsOnlyForTheCurrentRun() {
        ZoneController zone = zone("audio");
        // An item type the zone cannot play fails at once and queues the retry of run 1.
        zone.playCurrent();
        assertEquals(1, zone.runCount);
        // Run number 0 is not the current run 1, so this retry changes nothing.
        new RetryAction(host, 0, zone, 4).run();
        assertEquals(0, zone.getCycleIndex());
        // The retry queued for run 1 fires after 2 s, moves to item 1 and starts run 2.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertEquals(1, zone.getCycleIndex());
        assertEquals(2, zone.runCount);
        host.release();
        // After host.release(), even a retry carrying the current run number leaves the index at
        // 1.
        new RetryAction(host, zone.runCount, zone, 4).run();
        assertEquals(1, zone.getCycleIndex());
    }

    @Test
    public void timeoutClosesTheProofPartOnlyWhileItsRunIsCurrent() {
        ZoneController zone = zone("video");
        zone.runCount = 1;
        // handleReady for run 1, while runCount is 1, queues the timeout; setting startedAt to 5
        // then marks an open proof part.
        ZoneController.handleReady(1, zone, host, new ZonePlaybackState(), zone.getItems().get(0));
        zone.setStartedAt(5L);
        // Within 60 s the run-1 timeout fires and resets startedAt to 0.
        ShadowLooper.idleMainLooper(60, TimeUnit.SECONDS);
        assertEquals(0L, zone.getStartedAt());
        zone.setStartedAt(5L);
        // With runCount at 2, nothing left over from run 1 may clear startedAt during another 60
        // s.
        zone.runCount = 2;
        ShadowLooper.idleMainLooper(60, TimeUnit.SECONDS);
        assertEquals(5L, zone.getStartedAt());
    }
}
