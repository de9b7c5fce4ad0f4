/*
 * Single-argument function whose mode picks one of seven behaviours over a captured source. They
 * label a JSON field, forward or log a playback error, log a warning for an activity or a store's
 * context, format a log entry from a JSON array, and render a collection element. The type of
 * source depends on mode and is cast when invoked.
 */
package widget;

import android.content.Context;

import androidx.media3.common.PlaybackException;

import com.lanleto.signage.MainActivity;

import org.json.JSONArray;
import org.json.JSONObject;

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
                app.functional.Pair data = (app.functional.Pair) object;
                kotlin.jvm.internal.Intrinsics.checkNotNullParameter(data, "<name for destructuring parameter 0>");
                // The pair's first value is the JSON key and its second the label. The value is
                // cut to five characters, so key temp holding 21.456 with label T yields "T
                // 21.45".
                String key = (String) data.first;
                String label = (String) data.second;
                String value = ((JSONObject) source).optString(key);
                kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(value, "optString(...)");
                return label + "  " + kotlin.text.StringsKt.take(value, 5);
                
            case 1:
                // Mode 1 ignores the error's details and passes a fixed message to the Function1
                // held as source.
                PlaybackException error = (PlaybackException) object;
                kotlin.jvm.internal.Intrinsics.checkNotNullParameter(error, "it");
                ((kotlin.jvm.functions.Function1) source).invoke("wall video unavailable");
                return kotlin.Unit.INSTANCE;
                
            case 2:
                String status = (String) object;
                kotlin.jvm.internal.Intrinsics.checkNotNullParameter(status, "status");
                PlayerSync.logger.appendLog((MainActivity) source, "warn", status);
                return kotlin.Unit.INSTANCE;
                
            case 3:
                // Mode 3 formats the entry at that index as "[ts] msg". A missing entry or field
                // becomes empty, so an index past the end gives "[] ".
                int index = ((Number) object).intValue();
                JSONArray array = (JSONArray) source;
                JSONObject node = array.optJSONObject(index);
                String time = (node != null) ? node.optString("ts") : null;
                if (time == null) time = "";
                String msg = (node != null) ? node.optString("msg") : null;
                if (msg == null) msg = "";
                return "[" + time + "] " + msg;
                
            case 4:
                String message = (String) object;
                kotlin.jvm.internal.Intrinsics.checkNotNullParameter(message, "message");
                // Logs against the store's application context rather than an activity.
                Context app = ((ProofStore) source).appContext;
                PlayerSync.logger.appendLog(app, "warn", message);
                return kotlin.Unit.INSTANCE;
                
            case 5:
                PlaybackException exception = (PlaybackException) object;
                kotlin.jvm.internal.Intrinsics.checkNotNullParameter(exception, "it");
                PlayerSync.logger.appendLog(((ScreenOverlay) source).context, "error", "scene video unavailable");
                return kotlin.Unit.INSTANCE;
                
            default:
                // In the default mode, an element that is the collection itself prints as a
                // placeholder instead of recursing into its own string form.
                if (object == ((kotlin.collections.AbstractCollection) source)) {
                    return "(this Collection)";
                }
                return String.valueOf(object);
        }
    }
}
