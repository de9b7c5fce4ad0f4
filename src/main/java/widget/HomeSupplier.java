/*
 * Kotlin no-argument function objects that do nothing and return Unit; the four shared instances
 * differ only in kind.
 */
package widget;

public final class HomeSupplier extends kotlin.jvm.internal.Lambda implements kotlin.jvm.functions.Function0 {
    public final static HomeSupplier PRIMARY = new HomeSupplier(0, 0);

    public final static HomeSupplier SECONDARY = new HomeSupplier(0, 1);

    public final static HomeSupplier TERTIARY = new HomeSupplier(0, 2);

    public final static HomeSupplier QUATERNARY = new HomeSupplier(0, 3);

    public final int kind;

    public HomeSupplier(int variant, int kind) {
        // The first argument goes to Lambda as its arity, which is 0 for each shared instance.
        super(variant);
        this.kind = kind;
    }

    /**
     * All four kinds return the same value. Kind only tells the shared instances apart.
     */
    @Override
    public final Object invoke() {
        switch (kind) {
            case 0:
                return kotlin.Unit.INSTANCE;
            case 1:
                return kotlin.Unit.INSTANCE;
            default:
                return kotlin.Unit.INSTANCE;
        }
    }
}
