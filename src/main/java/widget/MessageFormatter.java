package widget;

import android.content.Context;

import androidx.media3.common.PlaybackException;

import com.lanleto.signage.MainActivity;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One function object with a behaviour chosen by mode; source has a different type per mode, and a
 * mismatch fails at the cast.
 */
public final class MessageFormatter extends kotlin.jvm.internal.Lambda implements kotlin.jvm.functions.Function1 {
    
    public final int mode;
    public final Object source;

    public MessageFormatter(int mode, Object source) {
        super(1);
        this.mode = mode;
        this.source = source;
    }

    @Override
    public final Object invoke(Object object) {
        switch (mode) {
            case 0:
                m0.b_2 data = (m0.b_2) object;
                kotlin.jvm.internal.Intrinsics.checkNotNullParameter("<name for destructuring parameter 0>", data);
                String key = (String) data.a;
                String label = (String) data.b;
                // optString gives "" for a missing key, so the label still appears.
                String value = ((JSONObject) source).optString(key);
                kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue("optString(...)", value);
                // Label and shortened value are joined by two spaces.
                return label + "  " + B0.j_2.B0(5, value);
                
            case 1:
                PlaybackException error = (PlaybackException) object;
                kotlin.jvm.internal.Intrinsics.checkNotNullParameter("it", error);
                ((kotlin.jvm.functions.Function1) source).invoke("wall video unavailable");
                return kotlin.Unit.INSTANCE;
                
            case 2:
                String status = (String) object;
                kotlin.jvm.internal.Intrinsics.checkNotNullParameter("status", status);
                PlayerSync.logger.appendLog((MainActivity) source, "warn", status);
                return kotlin.Unit.INSTANCE;
                
            case 3:
                int index = ((Number) object).intValue();
                JSONArray array = (JSONArray) source;
                JSONObject node = array.optJSONObject(index);
                // A missing node or field yields "", e.g. an index past the end gives "[] ", and
                // {"ts":"12:00","msg":"ok"} gives "[12:00] ok".
                String time = (node != null) ? node.optString("ts") : null;
                if (time == null) time = "";
                String msg = (node != null) ? node.optString("msg") : null;
                if (msg == null) msg = "";
                return "[" + time + "] " + msg;
                
            case 4:
                String message = (String) object;
                kotlin.jvm.internal.Intrinsics.checkNotNullParameter("message", message);
                Context app = ((ContextHolder) source).app;
                PlayerSync.logger.appendLog(app, "warn", message);
                return kotlin.Unit.INSTANCE;
                
            case 5:
                PlaybackException exception = (PlaybackException) object;
                kotlin.jvm.internal.Intrinsics.checkNotNullParameter("it", exception);
                // Logged with error level and a fixed text; the exception itself is not recorded.
                PlayerSync.logger.appendLog(((ScreenOverlay) source).context, "error", "scene video unavailable");
                return kotlin.Unit.INSTANCE;
                
            default:
                // Prints a placeholder when the element is the source itself, so rendering a
                // collection that holds itself cannot recurse forever.
                if (object == ((n0.c_2) source)) {
                    return "(this Collection)";
                }
                return String.valueOf(object);
        }
    }
}
