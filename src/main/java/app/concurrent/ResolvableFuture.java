package app.concurrent;

/** The state of a resolvable future: its value, listeners and waiting threads. */
public class ResolvableFuture {
    public volatile Object value;
    public volatile FutureListener listeners;
    public volatile FutureWaiter waiters;
}
