package p;

import java.util.concurrent.Executor;

/** A listener of a resolvable future: the task, its executor and the next listener. */
public final class c_2 {
    public final Runnable task;
    public final Executor executor;
    public c_2 next;

    public c_2(Runnable task, Executor executor) {
        this.task = task;
        this.executor = executor;
    }
}
