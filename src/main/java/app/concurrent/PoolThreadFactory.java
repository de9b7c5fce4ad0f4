package app.concurrent;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/** Names the threads of the AppExecutors pool in creation order. */
public final class PoolThreadFactory implements ThreadFactory {
    private final AtomicInteger threadId = new AtomicInteger();

    @Override
    public Thread newThread(Runnable task) {
        return new Thread(task, "app_pool_" + threadId.getAndIncrement());
    }
}
