package widget;

import com.lanleto.signage.MainActivity;

public final class TrustedNowSupplier extends x0.e_2 implements kotlin.jvm.functions.Function0 {
    public TrustedNowSupplier(int arity, Object receiver, Class ownerClass, String name, String signature) {
        super(arity, receiver, ownerClass, name, signature);
    }

    @Override
    public final Object invoke() {
        // Throws ClassCastException unless this.b holds a MainActivity.
        return ((MainActivity) this.b).trustedNow();
    }
}
