package widget;

public abstract class RedactionPatterns {
    /**
     * A letter followed by at most 63 letters, digits, underscores or dollars, so 1 to 64
     * characters.
     */
    public static final B0.h_2 IDENTIFIER = new B0.h_2("[A-Za-z][A-Za-z0-9_$]{0,63}");
    /**
     * Uppercase only, with the same 64-character limit.
     */
    public static final B0.h_2 CONSTANT_NAME = new B0.h_2("[A-Z][A-Z0-9_]{0,63}");
}
