package monterey.control;

/**
 * Thrown when a transition cannot be carried out, e.g. because what it acts on is gone or it cannot follow another transition.
 */
public class TransitionUnsatisfiableException extends Exception {

    private static final long serialVersionUID = 1L;

    public TransitionUnsatisfiableException(String msg) {
        super(msg);
    }
}
