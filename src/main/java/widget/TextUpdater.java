package widget;

import android.widget.TextView;

import org.json.JSONObject;

public final class TextUpdater extends x0.h_2 implements w0.a_2 {
    public final WidgetRenderer owner;
    public final w0.a_2 next;
    public final TextView view;
    public final JSONObject json;

    public TextUpdater(WidgetRenderer owner, w0.a_2 next, TextView view, JSONObject json) {
        super(0);
        this.owner = owner;
        this.next = next;
        this.view = view;
        this.json = json;
    }

    @Override
    public final Object a() {
        // After release, neither the next step nor the animation runs, so a late callback leaves
        // the view alone.
        if (!owner.released) {
            // The next step runs before the animation starts.
            next.a();
            WidgetRenderer.applyAnimation(view, json);
        }
        return m0.e_2.c;
    }
}
