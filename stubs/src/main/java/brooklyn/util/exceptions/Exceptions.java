// Stand-in for the brooklyn management platform (not available here): only what 001_monterey calls.
package brooklyn.util.exceptions;

import java.util.concurrent.ExecutionException;

public class Exceptions {
    private Exceptions() {
    }

    /**
     * Throws the throwable unchanged when it is unchecked, else wrapped in a RuntimeException
     * (an InterruptedException also re-sets the thread's interrupt flag). Declared to return so
     * callers can write {@code throw Exceptions.propagate(e)}.
     */
    public static RuntimeException propagate(Throwable throwable) {
        if (throwable instanceof InterruptedException) {
            Thread.currentThread().interrupt();
        }
        if (throwable instanceof RuntimeException) throw (RuntimeException) throwable;
        if (throwable instanceof Error) throw (Error) throwable;
        if (throwable instanceof ExecutionException && throwable.getCause() != null) {
            Throwable cause = throwable.getCause();
            if (cause instanceof RuntimeException) throw (RuntimeException) cause;
            if (cause instanceof Error) throw (Error) cause;
        }
        throw new RuntimeException(throwable);
    }
}
