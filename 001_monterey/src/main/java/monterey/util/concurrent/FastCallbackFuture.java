/*
 * Mirrors a raw future's outcome, but only after a pre-complete callback has run. Both the raw
 * future's completion (through a direct-executor listener) and setPreCompleteCallback call
 * tryComplete, and whichever comes second does the work. The fired flag lets that work run at most
 * once. The callback runs on the triggering thread before this future is set, so listeners here
 * see its effects.
 */
package monterey.util.concurrent;

import com.google.common.util.concurrent.AbstractFuture;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.MoreExecutors;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

/**
 * Completes with the result of the raw future, but only once the pre-complete callback
 * has been set and run (in the completing thread), so listeners see the callback's effects.
 */
public class FastCallbackFuture<T> extends AbstractFuture<T> {
    private final ListenableFuture<? extends T> raw;
    private FutureCallback<? super T> callback;
    private boolean fired;

    public FastCallbackFuture(ListenableFuture<? extends T> raw) {
        this.raw = raw;
        raw.addListener(new Runnable() {
            public void run() {
                tryComplete();
            }
        }, MoreExecutors.directExecutor());
    }

    public void setPreCompleteCallback(FutureCallback<? super T> callback) {
        synchronized (this) {
            this.callback = callback;
        }
        tryComplete();
    }

    private void tryComplete() {
        synchronized (this) {
            // Checked under the lock so two racing triggers cannot both pass. A callback set after
            // firing is stored but never run.
            if (fired || callback == null || !raw.isDone()) return;
            fired = true;
        }
        try {
            T value;
            try {
                value = Futures.getDone(raw);
            } catch (ExecutionException e) {
                // The failure is unwrapped to the raw future's cause, so both the callback and
                // this future's listeners see the original exception, not ExecutionException.
                callback.onFailure(e.getCause());
                setException(e.getCause());
                return;
            } catch (CancellationException e) {
                callback.onFailure(e);
                cancel(false);
                return;
            }
            callback.onSuccess(value);
            set(value);
        } catch (Throwable t) {
            // If the callback itself throws, this future fails with that throwable instead of the
            // raw value or cause.
            setException(t);
        }
    }
}
