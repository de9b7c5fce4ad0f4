/*
 * Holds a pairing state and an optional code as an immutable value, compared, hashed and printed
 * by both fields.
 */
package widget;

import kotlin.jvm.internal.Intrinsics;

public final class Registration {
    public final boolean paired;
    public final String code;

    public Registration(final boolean paired, final String code) {
        this.paired = paired;
        this.code = code;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        else {
            if (!(other instanceof Registration)) {
                return false;
            }
            else {
                Registration that = (Registration)other;
                if (this.paired != that.paired) {
                    return false;
                }
                return Intrinsics.areEqual(this.code, that.code);
            }
        }
    }

    @Override
    public int hashCode() {
        // Boolean.hashCode gives 1231 for true and 1237 for false. For example, paired with a null
        // code hashes to 1231*31 = 38161.
        int result = Boolean.hashCode(this.paired) * 31;
        String code = this.code;
        int codeHash;
        if (code == null) {
            codeHash = 0;
        }
        else {
            codeHash = code.hashCode();
        }

        return result + codeHash;
    }

    @Override
    public String toString() {
        return "Registration(paired=" + this.paired + ", code=" + this.code + ")";
    }
}
