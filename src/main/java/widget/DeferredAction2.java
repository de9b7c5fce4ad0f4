/*
 * Zero-argument callback that advances playback only if the generation it captured still matches
 * the target's current counter. A callback queued for an earlier item therefore does nothing once
 * a newer item has started.
 */
package widget;

import com.lanleto.signage.MainActivity;

public final class DeferredAction2 extends kotlin.jvm.internal.Lambda implements kotlin.jvm.functions.Function0 {
    public final int kind;
    public final int generation;
    public final Object target;

    public DeferredAction2(int generation, int kind, Object target) {
        super(0);
        this.kind = kind;
        this.generation = generation;
        this.target = target;
    }

    @Override
    public final Object invoke() {
        // Kind 0 casts target to MainActivity and compares against generation. Any other kind
        // casts it to ZoneController and compares against runCount. A kind that does not match the
        // target's class fails with ClassCastException.
        switch (kind) {
            case 0: {
                MainActivity activity = (MainActivity) target;
                if (generation == activity.generation) {
                    activity.nextItem();
                }
                return kotlin.Unit.INSTANCE;
            }
            default: {
                ZoneController zone = (ZoneController) target;
                if (generation == zone.runCount) {
                    zone.next();
                }
                return kotlin.Unit.INSTANCE;
            }
        }
    }
}
