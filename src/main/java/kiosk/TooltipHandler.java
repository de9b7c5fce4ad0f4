package kiosk;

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
public final class TooltipHandler implements View.OnLongClickListener, View.OnHoverListener {
    /** The handler whose show is scheduled by hovering. */
    public static TooltipHandler pending;
    /** The handler whose tooltip is showing. */
    public static TooltipHandler active;

    public final View anchor;
    private final CharSequence text;
    private final Runnable showRunnable = this::show;
    private final Runnable hideRunnable = this::hide;
    private PopupWindow popup;

    public TooltipHandler(View anchor, CharSequence text) {
        this.anchor = anchor;
        this.text = text;
        anchor.setOnLongClickListener(this);
        anchor.setOnHoverListener(this);
    }

    /** Makes [handler] the pending one; the previous pending show is cancelled. */
    public static void setPending(TooltipHandler handler) {
        if (pending != null) pending.anchor.removeCallbacks(pending.showRunnable);
        pending = handler;
        if (handler != null) handler.anchor.postDelayed(handler.showRunnable, ViewConfiguration.getLongPressTimeout());
    }

    @Override
    public boolean onLongClick(View view) {
        show();
        return true;
    }

    @Override
    public boolean onHover(View view, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_HOVER_ENTER) {
            setPending(this);
        } else if (event.getAction() == MotionEvent.ACTION_HOVER_EXIT) {
            if (pending == this) setPending(null);
            hide();
        }
        return false;
    }

    private void show() {
        if (active != null) active.hide();
        if (pending == this) setPending(null);
        TextView label = new TextView(anchor.getContext());
        label.setText(text);
        popup = new PopupWindow(label, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        popup.showAsDropDown(anchor);
        active = this;
        anchor.postDelayed(hideRunnable, 2500);
    }

    /** Hides this tooltip when it is showing. */
    public void hide() {
        if (active == this) {
            active = null;
            popup.dismiss();
            popup = null;
        }
        anchor.removeCallbacks(hideRunnable);
    }
}
