package app.concurrent;

/** A listener of a resolvable future (ResolvableFuture.listeners); the compare-and-set members compare it by identity only. */
public final class FutureListener {
}
