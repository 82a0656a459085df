/*
 * Carries a method call from client to service by name and parameter type names rather than as a
 * Method object. It also carries the arguments and the positions of callback arguments, with
 * client and correlation ids to route a reply.
 */
package monterey.integration.noapi;

import java.io.Serializable;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * A method call sent as a message: the method's name and parameter type names, the arguments, and
 * which arguments are callbacks.
 */
public class SerializedCall implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String clientId;
    private final String correlationId;
    private final String methodName;
    /**
     * Names come from Class.getName, such as "int", "java.lang.String", or "[Ljava.lang.String;"
     * for String[].
     */
    private final List<String> paramTypes = new ArrayList<String>();
    /**
     * The whole object can be serialized only if every argument is.
     */
    private final Object[] args;
    private final int[] callbackArgIndexes;

    public SerializedCall(String clientId, String correlationId, Method m, Object[] args) {
        // A call with no callback arguments.
        this(clientId, correlationId, m, args, new int[0]);
    }

    public SerializedCall(String clientId, String correlationId, Method m, Object[] args, int[] callbackArgIndexes) {
        this.clientId = clientId;
        this.correlationId = correlationId;
        this.methodName = m.getName();
        for (Class<?> type : m.getParameterTypes()) {
            paramTypes.add(type.getName());
        }
        // A null argument array, as passed for a method without parameters, becomes an empty one.
        this.args = (args != null) ? args : new Object[0];
        this.callbackArgIndexes = callbackArgIndexes;
    }

    public String getClientId() {
        return clientId;
    }

    public String getCorrelationId() {
        return correlationId;
    }

    public String getMethodName() {
        return methodName;
    }

    public List<String> getParamTypes() {
        return paramTypes;
    }

    public Object[] getArgs() {
        return args;
    }

    public int[] getCallbackArgIndexes() {
        return callbackArgIndexes;
    }

    @Override
    public String toString() {
        // For example, "SerializedCall(c1.42: greet[java.lang.String])".
        return "SerializedCall("+clientId+"."+correlationId+": "+methodName+paramTypes+")";
    }
}
