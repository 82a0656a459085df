// Stand-in for the brooklyn management platform (not available here): only what 001_monterey calls.
package brooklyn.management;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/** The result of work submitted to a {@link ManagementContext}. */
public class Task<T> implements Future<T> {
    private final Future<T> future;

    public Task(Future<T> future) {
        this.future = future;
    }

    @Override public boolean cancel(boolean mayInterruptIfRunning) { return future.cancel(mayInterruptIfRunning); }
    @Override public boolean isCancelled() { return future.isCancelled(); }
    @Override public boolean isDone() { return future.isDone(); }
    @Override public T get() throws InterruptedException, ExecutionException { return future.get(); }

    @Override
    public T get(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {
        return future.get(timeout, unit);
    }
}
