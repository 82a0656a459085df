package monterey.util.concurrent;

import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListenableFutureTask;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

/** Shuts an executor down, and waits for its termination without blocking the caller. */
public class ExecutorShutdownService {
    private final ExecutorService executor;

    public ExecutorShutdownService(ExecutorService executor) {
        this.executor = executor;
    }

    public void shutdown() {
        executor.shutdown();
    }

    /** @return future of true if terminated, or false if the timeout elapsed first */
    public ListenableFuture<Boolean> awaitTermination(final long timeout, final TimeUnit unit) {
        ListenableFutureTask<Boolean> task = ListenableFutureTask.create(new Callable<Boolean>() {
            public Boolean call() throws InterruptedException {
                return executor.awaitTermination(timeout, unit);
            }
        });
        Thread t = new Thread(task, "executor-shutdown-waiter");
        t.setDaemon(true);
        t.start();
        return task;
    }
}
