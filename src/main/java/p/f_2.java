package p;

/** A thread waiting on a resolvable future, linked to the next waiter. */
public final class f_2 {
    public volatile Thread thread;
    public volatile f_2 next;
}
