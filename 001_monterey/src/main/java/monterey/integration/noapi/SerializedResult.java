/*
 * Carries the outcome of a remote call as a serializable value. The two static factories fix the
 * type, set exactly one of result and exception, and leave the other null. The origin and
 * correlation ids are stored as given and read back through the getters.
 */
package monterey.integration.noapi;

import java.io.Serializable;

/**
 * The reply to a SerializedCall: either the call's result or the exception it threw.
 */
public class SerializedResult implements Serializable {

    private static final long serialVersionUID = 1L;

    public enum ResultType { SUCCESS, EXCEPTION }

    private final String originId;
    private final String correlationId;
    private final ResultType type;
    private final Object result;
    private final Throwable exception;

    private SerializedResult(String originId, String correlationId, ResultType type, Object result, Throwable exception) {
        this.originId = originId;
        this.correlationId = correlationId;
        this.type = type;
        this.result = result;
        this.exception = exception;
    }

    /**
     * A SUCCESS result may itself hold a null value, so use getType rather than a null check on
     * getResult to tell the two cases apart.
     */
    public static SerializedResult success(String originId, String correlationId, Object result) {
        return new SerializedResult(originId, correlationId, ResultType.SUCCESS, result, null);
    }

    public static SerializedResult exception(String originId, String correlationId, Throwable exception) {
        return new SerializedResult(originId, correlationId, ResultType.EXCEPTION, null, exception);
    }

    /** The id of the client that made the call. */
    public String getOriginId() {
        return originId;
    }

    public String getCorrelationId() {
        return correlationId;
    }

    public ResultType getType() {
        return type;
    }

    public Object getResult() {
        return result;
    }

    public Throwable getException() {
        return exception;
    }
}
