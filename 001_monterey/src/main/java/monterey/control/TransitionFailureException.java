package monterey.control;

/**
 * Thrown when executing a transition fails.
 */
public class TransitionFailureException extends Exception {

    private static final long serialVersionUID = 1L;

    public TransitionFailureException(String msg, Throwable cause) {
        super(msg, cause);
    }
}
