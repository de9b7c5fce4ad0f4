/*
 * Deferred step that, while the renderer is live, runs the next callback and then animates the
 * text view from the JSON data.
 */
package widget;

import android.widget.TextView;

import org.json.JSONObject;

public final class TextUpdater extends kotlin.jvm.internal.Lambda implements kotlin.jvm.functions.Function0 {
    public final WidgetRenderer owner;
    public final kotlin.jvm.functions.Function0 next;
    public final TextView view;
    public final JSONObject json;

    public TextUpdater(WidgetRenderer owner, kotlin.jvm.functions.Function0 next, TextView view, JSONObject json) {
        super(0);
        this.owner = owner;
        this.next = next;
        this.view = view;
        this.json = json;
    }

    @Override
    public final Object invoke() {
        // Once the renderer is released, neither step runs, so a call after teardown does nothing.
        if (!owner.released) {
            next.invoke();
            WidgetRenderer.animateText(view, json);
        }
        return kotlin.Unit.INSTANCE;
    }
}
