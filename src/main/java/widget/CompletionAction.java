package widget;

import com.lanleto.signage.MainActivity;

/**
 * No-argument function object picked by mode. Mode 1 marks its BooleanRef (UpdateChecker's
 * installRequested, set once the install session is committed); mode 0 reveals the player screen
 * once a zone item is ready (ZoneManager's onTimeout).
 */
public final class CompletionAction extends kotlin.jvm.internal.Lambda implements kotlin.jvm.functions.Function0 {
    public final int mode;
    public final Object target;

    public CompletionAction(int mode, Object target) {
        super(0);
        this.mode = mode;
        this.target = target;
    }

    @Override
    public final Object invoke() {
        switch (mode) {
            case 1:
                ((kotlin.jvm.internal.Ref.BooleanRef) target).element = true;
                return kotlin.Unit.INSTANCE;
            default:
                ((MainActivity) target).reveal();
                return kotlin.Unit.INSTANCE;
        }
    }
}
