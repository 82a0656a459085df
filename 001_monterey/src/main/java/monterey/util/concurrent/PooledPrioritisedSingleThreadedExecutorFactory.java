package monterey.util.concurrent;

import com.google.common.collect.Sets;

import java.util.Set;
import java.util.concurrent.ExecutorService;

/** Creates {@link PrioritisedExecutorService}s that share one thread pool. */
public class PooledPrioritisedSingleThreadedExecutorFactory<P extends Comparable<? super P>> {
    private final ExecutorService pool;
    private final P defaultPriority;
    private final Set<PrioritisedExecutorService<P>> executors = Sets.newConcurrentHashSet();

    public PooledPrioritisedSingleThreadedExecutorFactory(ExecutorService pool, P defaultPriority) {
        this.pool = pool;
        this.defaultPriority = defaultPriority;
    }

    /** @param id names the executor's user (e.g. the actor id) */
    public PrioritisedExecutorService<P> newExecutor(String id) {
        PrioritisedExecutorService<P> result = new PrioritisedExecutorService<P>(pool, defaultPriority) {
            @Override
            protected void terminated() {
                executors.remove(this);
            }
        };
        executors.add(result);
        return result;
    }

    /** @return the number of tasks queued across all executors */
    public int getQueueSize() {
        int result = 0;
        for (PrioritisedExecutorService<P> e : executors) result += e.getQueueSize();
        return result;
    }

    public void shutdownAllNow() {
        for (PrioritisedExecutorService<P> e : executors) e.shutdownNow();
        pool.shutdownNow();
    }
}
