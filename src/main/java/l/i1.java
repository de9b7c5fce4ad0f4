package l;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

/**
 * Tooltip of a view before API 26: shown on long click, or after hovering for the long-press
 * timeout, and hidden on hover exit or after a few seconds.
 */
public final class i1 implements View.OnLongClickListener, View.OnHoverListener {
    /** The handler whose show is scheduled by hovering. */
    public static i1 k;
    /** The handler whose tooltip is showing. */
    public static i1 l;

    public final View a;
    private final CharSequence text;
    private final Runnable showRunnable = this::show;
    private final Runnable hideRunnable = this::a;
    private PopupWindow popup;

    public i1(View anchor, CharSequence text) {
        this.a = anchor;
        this.text = text;
        anchor.setOnLongClickListener(this);
        anchor.setOnHoverListener(this);
    }

    /** Makes [handler] the pending one; the previous pending show is cancelled. */
    public static void b(i1 handler) {
        if (k != null) k.a.removeCallbacks(k.showRunnable);
        k = handler;
        if (handler != null) handler.a.postDelayed(handler.showRunnable, ViewConfiguration.getLongPressTimeout());
    }

    @Override
    public boolean onLongClick(View view) {
        show();
        return true;
    }

    @Override
    public boolean onHover(View view, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_HOVER_ENTER) {
            b(this);
        } else if (event.getAction() == MotionEvent.ACTION_HOVER_EXIT) {
            if (k == this) b(null);
            a();
        }
        return false;
    }

    private void show() {
        if (l != null) l.a();
        if (k == this) b(null);
        TextView label = new TextView(a.getContext());
        label.setText(text);
        popup = new PopupWindow(label, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        popup.showAsDropDown(a);
        l = this;
        a.postDelayed(hideRunnable, 2500);
    }

    /** Hides this tooltip when it is showing. */
    public void a() {
        if (l == this) {
            l = null;
            popup.dismiss();
            popup = null;
        }
        a.removeCallbacks(hideRunnable);
    }
}
