// Stand-in for the brooklyn management platform (not available here): only what 001_monterey calls.
package brooklyn.event;

public class EntityStartException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public EntityStartException(String msg) {
        super(msg);
    }

    public EntityStartException(String msg, Throwable cause) {
        super(msg, cause);
    }

    public EntityStartException(Throwable cause) {
        super(cause);
    }
}
