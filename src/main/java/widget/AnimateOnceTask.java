/*
 * Kotlin zero-argument function that plays the configured transition on the player view and then
 * fires the ready callback through ScreenOverlay.runOnce. The shared AtomicBoolean means the
 * callback runs at most once, even when several tasks or paths share the same flag.
 */
package widget;

import androidx.media3.ui.PlayerView;

import java.util.concurrent.atomic.AtomicBoolean;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

import org.json.JSONObject;

public final class AnimateOnceTask extends Lambda implements Function0 {
    public final ScreenOverlay overlay;
    public final PlayerView playerView;
    public final JSONObject config;
    public final AtomicBoolean fired;
    public final Function0 onReady;

    public AnimateOnceTask(ScreenOverlay overlay, PlayerView playerView, JSONObject config, AtomicBoolean fired,
            Function0 onReady) {
        super(0);
        this.overlay = overlay;
        this.playerView = playerView;
        this.config = config;
        this.fired = fired;
        this.onReady = onReady;
    }

    @Override
    public final Object invoke() {
        // optString returns an empty string for a missing key, and animateTransition then matches
        // neither "fade" nor "slide" and skips the animation.
        String animation = config.optString("animation");
        ScreenOverlay.animateTransition(playerView, animation);
        // Runs after the animation has started, not after it ends, because ObjectAnimator.start
        // returns at once.
        ScreenOverlay.runOnce(overlay, fired, onReady);
        return Unit.INSTANCE;
    }
}
