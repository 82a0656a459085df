/*
 * Bundles several throwables into one unchecked exception. The message lists them all, the first
 * becomes the cause, and getCauses returns a copy of the collection taken at construction.
 */
package monterey.exception;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class CompoundRuntimeException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    private final List<Throwable> causes;

    public CompoundRuntimeException(String message, Collection<? extends Throwable> causes) {
        // For example, message "x" with causes [a, b] gives "x; [a, b]" and cause a. An empty
        // collection gives just "x" and a null cause.
        super(message + (causes.isEmpty() ? "" : "; " + causes), causes.isEmpty() ? null : causes.iterator().next());
        this.causes = new ArrayList<Throwable>(causes);
    }

    public List<Throwable> getCauses() {
        return causes;
    }
}
