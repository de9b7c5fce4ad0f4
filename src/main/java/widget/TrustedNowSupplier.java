/*
 * Zero-argument function reference that, when invoked, returns trustedNow() from its bound
 * receiver.
 */
package widget;

import com.lanleto.signage.MainActivity;

public final class TrustedNowSupplier extends kotlin.jvm.internal.FunctionReferenceImpl implements kotlin.jvm.functions.Function0 {
    public TrustedNowSupplier(int arity, Object receiver, Class ownerClass, String name, String signature) {
        // Passes arity, receiver, owner class, name and signature through to FunctionReferenceImpl
        // with flags 0.
        super(arity, receiver, ownerClass, name, signature, 0);
    }

    @Override
    public final Object invoke() {
        // Throws ClassCastException unless this.receiver holds a MainActivity.
        return ((MainActivity) this.receiver).trustedNow();
    }
}
