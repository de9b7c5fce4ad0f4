package widget;

import java.util.regex.Pattern;

public abstract class ProofPatterns {
    /**
     * A proof snapshot version: 24 lowercase hex digits.
     */
    public static final Pattern VERSION = Pattern.compile("[0-9a-f]{24}");
}
