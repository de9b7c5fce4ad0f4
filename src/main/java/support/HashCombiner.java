package support;

/** Hash and name helpers shared by the data classes and the Home alias. */
public final class HashCombiner {
    private HashCombiner() {
    }

    /** Folds the hash of [value] into [hash] and multiplies by [multiplier] for the next field. */
    public static int combine(int hash, int multiplier, String value) {
        return (hash + value.hashCode()) * multiplier;
    }

    /** Qualifies [suffix] (such as ".SignageHomeAlias") with [packageName]. */
    public static String qualify(String packageName, String suffix) {
        return packageName + suffix;
    }
}
