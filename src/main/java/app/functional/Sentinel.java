/*
 * Marker objects told apart by identity: UNINITIALIZED is Lazy's not-yet-computed value, and UNIT
 * prints as kotlin.Unit while any other kind uses Object's default text.
 */
package app.functional;

public final class Sentinel {
    public static final Sentinel UNINITIALIZED = new Sentinel(0);
    public static final Sentinel UNIT = new Sentinel(1);
    public final int kind;

    public Sentinel(int kind) {
        this.kind = kind;
    }

    @Override
    public String toString() {
        switch (this.kind) {
            case 1:
                return "kotlin.Unit";
            default:
                return super.toString();
        }
    }
}
