package app.functional;

import java.io.Serializable;

import x0.g_2;

/**
 * The exception must be non-null for hashCode. Throwable keeps identity hashing, so the hash
 * follows the instance.
 */
public final class Failure implements Serializable {
    public final Throwable exception;

    public Failure(Throwable exception) {
        this.exception = exception;
    }

    public boolean equals(Object other) {
        return (other instanceof Failure) && g_2.a(this.exception, ((Failure) other).exception);
    }

    public int hashCode() {
        return this.exception.hashCode();
    }

    public String toString() {
        return "Failure(" + this.exception + ')';
    }
}
