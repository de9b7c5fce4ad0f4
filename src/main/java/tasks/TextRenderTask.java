package tasks;

import android.widget.TextView;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONObject;

import widget.ScreenMedia;
import widget.WidgetRenderer;

/**
 * Renders the text of a clock or countdown widget and reposts itself on the renderer's handler at
 * the next whole second; WidgetRenderer.release removes it. Digits stay Latin (Locale.US).
 */
public final class TextRenderTask implements Runnable {
    public final WidgetRenderer renderer;
    public final TextView view;
    public final ScreenMedia item;
    public final JSONObject config;

    public TextRenderTask(WidgetRenderer renderer, TextView view, ScreenMedia item, JSONObject config) {
        this.renderer = renderer;
        this.view = view;
        this.item = item;
        this.config = config;
    }

    @Override
    public final void run() {
        long now = System.currentTimeMillis();
        // "timezone" is an id such as "Asia/Riyadh"; without one the device zone is used.
        String zoneId = config.optString("timezone");
        TimeZone zone = zoneId.isEmpty() ? TimeZone.getDefault() : TimeZone.getTimeZone(zoneId);
        if ("countdown".equals(item.widgetType)) {
            // "target" is an ISO date-time, with an offset or read in the widget's zone. The
            // remainder shows as days:hours:minutes:seconds, e.g. "2:03:04:05"; it stops at zero.
            long target = parseTarget(config.optString("target"), zone);
            String title = config.optString("title").trim();
            long left = Math.max(0L, (target - now) / 1000L);
            String remaining = target < 0L ? "—" : String.format(Locale.US, "%d:%02d:%02d:%02d",
                    left / 86400L, left / 3600L % 24L, left / 60L % 60L, left % 60L);
            view.setText(title.isEmpty() ? remaining : title + "\n" + remaining);
            if (target < 0L || left == 0L) return;
        } else {
            SimpleDateFormat format = new SimpleDateFormat("HH:mm:ss\nyyyy-MM-dd", Locale.US);
            format.setTimeZone(zone);
            view.setText(format.format(new Date(now)));
        }
        renderer.handler.postDelayed(this, 1000L - now % 1000L);
    }

    /** Epoch milliseconds of an ISO date-time, or -1 when the value is not one. */
    public static long parseTarget(String value, TimeZone zone) {
        for (String pattern : new String[]{"yyyy-MM-dd'T'HH:mm:ssXXX", "yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd'T'HH:mm"}) {
            SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
            format.setTimeZone(zone);
            format.setLenient(false);
            ParsePosition position = new ParsePosition(0);
            Date date = format.parse(value, position);
            if (date != null && position.getIndex() == value.length()) return date.getTime();
        }
        return -1L;
    }
}
