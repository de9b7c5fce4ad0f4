/*
 * Computes a value on the first getValue call and caches it, using double-checked locking on the
 * instance itself. The fast path reads the volatile _value without a lock. Only while _value still
 * holds UNINITIALIZED does a caller take the lock, re-check and run the initializer once.
 */
package app.functional;

import widget.CompletionAction;

import java.io.Serializable;

import kotlin.jvm.internal.Intrinsics;

public final class Lazy implements Serializable {
    public kotlin.jvm.functions.Function0 initializer;
    public volatile Object _value;
    public final Object lock;

    public Lazy(CompletionAction initializer) {
        this.initializer = initializer;
        this._value = Sentinel.UNINITIALIZED;
        this.lock = this;
    }

    public final Object getValue() {
        Object value = this._value;
        Sentinel uninitialized = Sentinel.UNINITIALIZED;
        if (value != uninitialized) {
            return value;
        }
        synchronized (this.lock) {
            Object current = this._value;
            if (current == uninitialized) {
                kotlin.jvm.functions.Function0 init = this.initializer;
                Intrinsics.checkNotNull(init);
                Object created = init.invoke();
                // If init.invoke() throws, the sentinel and initializer stay in place, so the next call
                // retries.
                this._value = created;
                // Drops the initializer after success so it can be collected; the sentinel check
                // above means it is never needed again.
                this.initializer = null;
                return created;
            }
            return current;
        }
    }

    @Override
    public String toString() {
        return this._value != Sentinel.UNINITIALIZED ? String.valueOf(getValue()) : "Lazy value not initialized yet.";
    }
}
