/*
 * Tests the clock and countdown text widgets of WidgetRenderer. render() passes a widget
 * ScreenMedia with ready and error callbacks that write to events, then returns the TextView the
 * renderer placed first in its root. The clock must show the configured zone's time, refresh from
 * main-looper ticks and stop after release(). The countdown shows days:hours:minutes:seconds,
 * shows zeros once the target is past, and then leaves no task scheduled.
 */
package tasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.shadows.ShadowLooper.shadowMainLooper;

import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import widget.ScreenMedia;
import widget.WidgetRenderer;

@RunWith(RobolectricTestRunner.class)
public class TextRenderTaskTest {
    /**
     * Both render calls in one test write to this log, which is why the second test expects
     * "ready;ready;" and no error entries.
     */
    private final StringBuilder events = new StringBuilder();

    private TextView render(WidgetRenderer renderer, String type, JSONObject config) {
        renderer.renderWidget(new ScreenMedia("w", "widget", null, 10, null, null, null, type, config, null),
                () -> { events.append("ready;"); return kotlin.Unit.INSTANCE; },
                error -> { events.append(error).append(';'); return kotlin.Unit.INSTANCE; });
        // The cast assumes the widget's text view is the root's first child.
        return (TextView) renderer.root.getChildAt(0);
    }

    private static String utc(String pattern, long at) {
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(at));
    }

    @Test
    public void clockShowsTheZonesTimeEverySecondUntilRelease() throws Exception {
        WidgetRenderer renderer = new WidgetRenderer(RuntimeEnvironment.getApplication());
        // The text is read between before and after, so it must equal the UTC format of one of
        // those two instants. The failure message shows the actual text.
        long before = System.currentTimeMillis();
        TextView view = render(renderer, "clock", new JSONObject().put("timezone", "UTC"));
        long after = System.currentTimeMillis();
        assertEquals("ready;", events.toString());
        assertTrue(view.getText().toString(), Arrays.asList(utc("HH:mm:ss\nyyyy-MM-dd", before),
                utc("HH:mm:ss\nyyyy-MM-dd", after)).contains(view.getText().toString()));

        // Blanking the text first proves that the next value comes from the one-second tick and
        // not from the first render.
        view.setText("");
        shadowMainLooper().idleFor(Duration.ofSeconds(1));
        assertTrue(view.getText().toString().matches("\\d\\d:\\d\\d:\\d\\d\n\\d{4}-\\d\\d-\\d\\d"));

        renderer.release();
        // This text is set after release(). Three more seconds must not overwrite it, so no tick
        // may still be pending.
        view.setText("released");
        shadowMainLooper().idleFor(Duration.ofSeconds(3));
        assertEquals("released", view.getText().toString());
    }

    @Test
    public void countdownShowsDaysHoursMinutesSecondsAndStopsAtZero() throws Exception {
        // The current time is rounded down to a whole second, for example 12_345_678 ms becomes
        // 12_345_000.
        long second = System.currentTimeMillis() / 1000L * 1000L;
        // 2 days 3 h 4 min 6 s after the current whole second: 2:03:04:05 left, or :06 right on it.
        String target = utc("yyyy-MM-dd'T'HH:mm:ss'Z'", second + ((2 * 24 + 3) * 3600 + 4 * 60 + 6) * 1000L);
        WidgetRenderer renderer = new WidgetRenderer(RuntimeEnvironment.getApplication());
        TextView view = render(renderer, "countdown", new JSONObject().put("title", "Launch").put("target", target));
        assertTrue(view.getText().toString(), Arrays.asList("Launch\n2:03:04:05", "Launch\n2:03:04:06")
                .contains(view.getText().toString()));
        renderer.release();

        WidgetRenderer past = new WidgetRenderer(RuntimeEnvironment.getApplication());
        // A target in 2000 with a +03:00 offset is long past, so the countdown must show zeros
        // rather than a negative time.
        assertEquals("0:00:00:00", render(past, "countdown",
                new JSONObject().put("target", "2000-01-01T00:00:00+03:00")).getText().toString());
        // Duration.ZERO here means nothing waits on the main looper. The first renderer was
        // released, and the finished countdown schedules no further tick.
        assertEquals(Duration.ZERO, shadowMainLooper().getNextScheduledTaskTime());
        assertEquals("ready;ready;", events.toString());
    }
}
