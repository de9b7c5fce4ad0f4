package widget;

public final class HomeSupplier extends x0.h_2 implements w0.a_2 {
    public final static HomeSupplier PRIMARY = new HomeSupplier(0, 0);

    public final static HomeSupplier SECONDARY = new HomeSupplier(0, 1);

    public final static HomeSupplier TERTIARY = new HomeSupplier(0, 2);

    public final int kind;

    public HomeSupplier(int variant, int kind) {
        super(variant);
        this.kind = kind;
    }

    /**
     * All three kinds return the same value. Kind only tells the shared instances apart.
     */
    @Override
    public final Object a() {
        switch (kind) {
            case 0:
                return m0.e_2.c;
            case 1:
                return m0.e_2.c;
            default:
                return m0.e_2.c;
        }
    }
}
