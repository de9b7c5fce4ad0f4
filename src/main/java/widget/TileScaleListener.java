/*
 * On each layout change, sizes a tile's first child to widthFactor by heightFactor tiles and
 * shifts it left and up by leftFactor and topFactor tile sizes.
 */
package widget;

import android.view.View;
import android.widget.FrameLayout;

public final class TileScaleListener implements View.OnLayoutChangeListener {
    public final FrameLayout tile;
    public final int widthFactor;
    public final int heightFactor;
    public final int leftFactor;
    public final int topFactor;

    public TileScaleListener(FrameLayout tile, int widthFactor, int heightFactor, int leftFactor, int topFactor) {
        this.tile = tile;
        this.widthFactor = widthFactor;
        this.heightFactor = heightFactor;
        this.leftFactor = leftFactor;
        this.topFactor = topFactor;
    }

    public final void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(tile, "$tile");
        // A zero-sized tile has not been laid out yet, so sizing is skipped rather than giving the
        // child zero dimensions.
        if (tile.getWidth() == 0 || tile.getHeight() == 0) {
            return;
        }
        View elemView = tile.getChildAt(0);
        if (elemView != null) {
            // For a 400 by 300 tile with factors 3, 2, 1 and 1, the child becomes 1200 by 600 with
            // margins of -400 and -300, bringing that offset region into the tile.
            android.widget.FrameLayout.LayoutParams lp = new android.widget.FrameLayout.LayoutParams(tile.getWidth() * widthFactor, tile.getHeight() * heightFactor);
            lp.leftMargin = tile.getWidth() * (-leftFactor);
            lp.topMargin = tile.getHeight() * (-topFactor);
            // Matching params are kept, so the tile's next layout does not fire this again.
            if (!PercentLayoutListener.matches(elemView, lp)) elemView.setLayoutParams(lp);
        }
    }
}
