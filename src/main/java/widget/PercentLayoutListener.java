package widget;

import android.view.View;
import android.widget.FrameLayout;

/**
 * PercentLayoutListener
 *
 * 실제 크기와 위치는 컨테이너 대비 % 비율로 계산하여 동적으로 지정합니다.
 * setLayoutParams를 통해 뷰의 레이아웃을 런타임에 다시 그립니다.
 */
public final class PercentLayoutListener implements View.OnLayoutChangeListener {
    public final ScreenOverlay overlay;
    public final FrameLayout frame;
    public final double widthPct;
    public final double heightPct;
    public final double leftMarginPct;
    public final double topMarginPct;

    public PercentLayoutListener(ScreenOverlay overlay, FrameLayout frame, double widthPct, double heightPct,
            double leftMarginPct, double topMarginPct) {
        this.overlay = overlay;
        this.frame = frame;
        this.widthPct = widthPct;
        this.heightPct = heightPct;
        this.leftMarginPct = leftMarginPct;
        this.topMarginPct = topMarginPct;
    }

    @Override
    public final void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop,
            int oldRight, int oldBottom) {
        if (overlay.destroyed) {
            return;
        }
        View container = overlay.container;
        // Wait until the container has been measured; before that every size would collapse to the
        // 1-pixel floor.
        if (container.getWidth() == 0 || container.getHeight() == 0) {
            return;
        }

        // Percentages are 0 to 100, not fractions. For example, a container 1920 wide with
        // widthPct 25 gives 480. Sizes never drop below 1 pixel, but margins may be 0.
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                Math.max(1, (int) (container.getWidth() * widthPct / 100)),
                Math.max(1, (int) (container.getHeight() * heightPct / 100)));
        lp.leftMargin = (int) (container.getWidth() * leftMarginPct / 100);
        lp.topMargin = (int) (container.getHeight() * topMarginPct / 100);
        // This replaces the frame's params wholesale, so any earlier gravity or margins are reset.
        // Params that already match are kept: setting them requests another layout, which would
        // fire this listener again without end.
        if (!matches(frame, lp)) frame.setLayoutParams(lp);
    }

    /** Whether the view's FrameLayout params already have lp's size and left and top margins. */
    static boolean matches(View view, FrameLayout.LayoutParams lp) {
        if (!(view.getLayoutParams() instanceof FrameLayout.LayoutParams)) return false;
        FrameLayout.LayoutParams current = (FrameLayout.LayoutParams) view.getLayoutParams();
        return current.width == lp.width && current.height == lp.height
                && current.leftMargin == lp.leftMargin && current.topMargin == lp.topMargin;
    }
}
