/*
 * Each executor queues its tasks in its own priority queue and runs them serially by handing a
 * single drain job to the shared pool whenever work arrives with no drain pending. The scheduled
 * flag keeps at most one drain job per executor, so its tasks never overlap, though they may run
 * on different pool threads. Shutdown rejects new tasks but lets queued ones drain. Termination
 * happens when a drain finds the queue empty, or at once if no drain is pending, and wakes
 * awaitTermination waiters.
 */
package monterey.util.concurrent;

import com.google.common.util.concurrent.AbstractListeningExecutorService;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListenableFutureTask;

import java.util.ArrayList;
import java.util.List;
import java.util.PriorityQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.Executor;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;

/**
 * Runs tasks one at a time on threads of a shared pool; tasks of lower-ordered priority
 * (e.g. earlier enum constants) run first, equal priorities in submission order.
 */
public class PrioritisedExecutorService<P extends Comparable<? super P>> extends AbstractListeningExecutorService {

    private class Task implements Comparable<Task> {
        final P priority;
        /**
         * Tasks are only created inside execute's synchronized block, so sequence numbers are
         * unique and rise in submission order. Example: two priority-B tasks with seq 4 and 5 run
         * 4 first, but an A submitted later runs before both while they are still queued.
         */
        final long seq = nextSeq++;
        final Runnable runnable;
        Task(P priority, Runnable runnable) {
            this.priority = priority;
            this.runnable = runnable;
        }
        public int compareTo(Task o) {
            int c = priority.compareTo(o.priority);
            return c != 0 ? c : Long.compare(seq, o.seq);
        }
    }

    private final Executor pool;
    private final P defaultPriority;
    private final PriorityQueue<Task> queue = new PriorityQueue<Task>();
    private long nextSeq;
    private Thread runner;
    private boolean scheduled;
    private boolean shutdown;

    public PrioritisedExecutorService(Executor pool, P defaultPriority) {
        this.pool = pool;
        this.defaultPriority = defaultPriority;
    }

    public <T> ListenableFuture<T> submit(P priority, Callable<T> task) {
        ListenableFutureTask<T> f = ListenableFutureTask.create(task);
        execute(priority, f);
        return f;
    }

    public ListenableFuture<?> submit(P priority, Runnable task) {
        return submit(priority, java.util.concurrent.Executors.callable(task));
    }

    @Override
    public void execute(Runnable command) {
        execute(defaultPriority, command);
    }

    public void execute(P priority, Runnable command) {
        synchronized (this) {
            if (shutdown) throw new RejectedExecutionException("Executor shut down");
            queue.add(new Task(priority, command));
            // A drain job is already pending or running and will poll this task, so no second job
            // is submitted.
            if (scheduled) return;
            scheduled = true;
        }
        // Submitted outside the lock, so a pool that runs the job inline or blocks does not do so
        // while holding this executor's monitor.
        pool.execute(new Runnable() {
            public void run() {
                drain();
            }
        });
    }

    private void drain() {
        while (true) {
            Task task;
            synchronized (this) {
                task = queue.poll();
                if (task == null) {
                    scheduled = false;
                    runner = null;
                    // Called while still holding the monitor, which notifyAll requires.
                    if (shutdown) terminate();
                    return;
                }
                // Recorded while a task runs so shutdownNow can interrupt exactly that thread.
                runner = Thread.currentThread();
            }
            try {
                task.runnable.run();
            } catch (Throwable t) {
                // A throwing task is reported to the thread's uncaught-exception handler and the
                // loop goes on to the next task, so one failure does not stall the queue.
                Thread th = Thread.currentThread();
                th.getUncaughtExceptionHandler().uncaughtException(th, t);
            }
            // Clears any interrupt, such as one from shutdownNow, so it does not carry into the
            // next task or back into the pool thread.
            Thread.interrupted();
        }
    }

    private void terminate() {
        notifyAll();
        terminated();
    }

    /** Called once when terminated. */
    protected void terminated() {
    }

    public synchronized int getQueueSize() {
        return queue.size();
    }

    @Override
    public synchronized void shutdown() {
        if (shutdown) return;
        shutdown = true;
        // With no drain pending, nothing else will call terminate, so it happens here. Otherwise
        // the pending drain terminates once the queue empties.
        if (!scheduled) terminate();
    }

    @Override
    public synchronized List<Runnable> shutdownNow() {
        List<Runnable> result = new ArrayList<Runnable>();
        // Queued tasks are removed and returned without being run. Their futures from submit
        // complete only if the caller runs the returned runnables.
        for (Task t; (t = queue.poll()) != null;) result.add(t.runnable);
        // Interrupts the task running now, if any. Its drain then finds the emptied queue and
        // terminates.
        if (runner != null) runner.interrupt();
        shutdown();
        return result;
    }

    @Override
    public synchronized boolean isShutdown() {
        return shutdown;
    }

    @Override
    public synchronized boolean isTerminated() {
        // Terminated means shut down with no drain pending. scheduled is cleared only when a drain
        // sees an empty queue.
        return shutdown && !scheduled;
    }

    @Override
    public synchronized boolean awaitTermination(long timeout, TimeUnit unit) throws InterruptedException {
        // The deadline is fixed once. timedWait releases the monitor so a drain can reach
        // terminate and notifyAll. Example: with a 2 s timeout and a wake-up after 0.5 s that is
        // not yet terminated, it waits again for about 1.5 s.
        long end = System.nanoTime() + unit.toNanos(timeout);
        while (!isTerminated()) {
            long left = end - System.nanoTime();
            if (left <= 0) return false;
            TimeUnit.NANOSECONDS.timedWait(this, left);
        }
        return true;
    }
}
