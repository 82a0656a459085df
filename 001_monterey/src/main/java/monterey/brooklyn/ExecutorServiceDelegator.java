/*
 * Forwards each ExecutorService operation to a private cached thread pool. submit and invokeAll,
 * inherited from AbstractExecutorService, all end in execute. The management context is held only
 * to label the executor in toString.
 */
package monterey.brooklyn;

import brooklyn.management.ManagementContext;

import java.util.List;
import java.util.concurrent.AbstractExecutorService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * The executor that transitions run their parallel work on, for the network of one management context.
 */
public class ExecutorServiceDelegator extends AbstractExecutorService {

    private final ManagementContext managementContext;
    /**
     * Each instance owns its own pool, which creates threads on demand and reuses idle ones. Only
     * shutdown or shutdownNow stops it from accepting work.
     */
    private final ExecutorService delegate = Executors.newCachedThreadPool();

    public ExecutorServiceDelegator(ManagementContext managementContext) {
        this.managementContext = managementContext;
    }

    @Override
    public void execute(Runnable command) {
        delegate.execute(command);
    }

    @Override
    public void shutdown() {
        delegate.shutdown();
    }

    @Override
    public List<Runnable> shutdownNow() {
        return delegate.shutdownNow();
    }

    @Override
    public boolean isShutdown() {
        return delegate.isShutdown();
    }

    @Override
    public boolean isTerminated() {
        return delegate.isTerminated();
    }

    @Override
    public boolean awaitTermination(long timeout, TimeUnit unit) throws InterruptedException {
        return delegate.awaitTermination(timeout, unit);
    }

    @Override
    public String toString() {
        return "ExecutorServiceDelegator("+managementContext+")";
    }
}
