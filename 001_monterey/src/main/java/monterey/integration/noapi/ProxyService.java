/*
 * Applies a SerializedCall to a delegate object by reflection and returns the result. It finds the
 * delegate's public method whose name and parameter type names match the call, and swaps each
 * callback argument, listed by index, for a proxy from CallbackProxying.newRemoteCallback. Any
 * failure is logged and rethrown unchecked, including a missing delegate, an unknown method or an
 * unloadable callback type. The delegate may be given to the constructor or later through
 * setDelegate, and invoke needs it to be non-null.
 */
package monterey.integration.noapi;

import com.google.common.base.Preconditions;
import com.google.common.base.Throwables;

import java.lang.reflect.Method;
import java.util.List;

import monterey.actor.ActorContext;
import monterey.logging.Logger;
import monterey.logging.LoggerFactory;

/**
 * Adapter that exposes a particular java object (the delegate) to an {@link ProxyServiceActor}.
 */
public class ProxyService {

    private static final Logger LOG = new LoggerFactory().getLogger(ProxyService.class);

    private final ActorContext actorContext;
    /**
     * Not final, because one constructor leaves it null and setDelegate may replace or clear it.
     */
    private Object delegate;

    public ProxyService(ActorContext actorContext) {
        this.actorContext = actorContext;
    }

    public ProxyService(ActorContext actorContext, Object delegate) {
        this.actorContext = actorContext;
        this.delegate = Preconditions.checkNotNull(delegate, "delegate");
    }

    public Object invoke(SerializedCall call) {
        try {
            // Checked first because findMethod and the class loader lookup both dereference the
            // delegate.
            Preconditions.checkNotNull(delegate, this + " attempting to invoke call but delegate has not been set");
            Method m = findMethod(call.getMethodName(), call.getParamTypes());
            Object[] args = call.getArgs();

            // If callback proxies were requested, replace the callback-serialisables with remote-callback proxy-objects
            if (call.getCallbackArgIndexes().length > 0) {
                int[] callbackArgIndexes = call.getCallbackArgIndexes();
                // The clone means the call's own argument array is left unchanged here.
                Object[] argsWithCallbackProxies = args.clone();
                for (int index : callbackArgIndexes) {
                    ClassLoader classLoader = delegate.getClass().getClassLoader();
                    // The callback interface is loaded by name through the delegate's class
                    // loader, so the proxy matches the type the delegate's method expects.
                    Class<?> clazz = classLoader.loadClass(call.getParamTypes().get(index));
                    // Each listed index must hold a SerializedCallback, otherwise a
                    // ClassCastException is thrown and caught below.
                    CallbackProxying.SerializedCallback serializedCallback = (CallbackProxying.SerializedCallback) call.getArgs()[index];
                    Object remoteCallback = CallbackProxying.newRemoteCallback(clazz, serializedCallback, actorContext);
                    argsWithCallbackProxies[index] = remoteCallback;
                }
                args = argsWithCallbackProxies;
            }

            Object result = m.invoke(delegate, args);
            if (LOG.isTraceEnabled()) LOG.trace("Proxy-service %s, invoked %s on %s, result %s", actorContext.getSelf(), m, delegate, result);
            return result;

        } catch (Exception e) {
            LOG.warn(e, "Error in proxy-service %s, invoking %s on %s; rethrowing...", actorContext.getSelf(), call, delegate);
            // RuntimeExceptions pass through unchanged, while checked ones such as
            // InvocationTargetException are wrapped in a RuntimeException.
            throw Throwables.propagate(e);
        }
    }

    /**
     * Finds the first public method of the delegate with the given name whose parameter type names
     * match the given ones exactly.
     */
    private Method findMethod(String name, List<String> paramTypes) throws NoSuchMethodException {
        for (Method m : delegate.getClass().getMethods()) {
            if (m.getName().equals(name) && m.getParameterTypes().length == paramTypes.size()) {
                boolean match = true;
                // Matching uses Class.getName, so paramTypes ["java.lang.String", "int"] selects
                // send(String, int), and the loop stops at the first mismatch.
                for (int i = 0; match && i< m.getParameterTypes().length; i++) {
                    if (!m.getParameterTypes()[i].getName().equals(paramTypes.get(i))) {
                        match = false;
                    }
                }
                if (match) {
                    return m;
                }
            }
        }
        throw new NoSuchMethodException("No matching method: " + name + "(" + paramTypes + "); type=" + delegate.getClass());
    }

    /**
     * Accepts null, after which invoke fails at its precondition.
     */
    public void setDelegate(Object delegate) {
        LOG.debug("Set delegate to instance " + delegate);
        this.delegate = delegate;
    }

    public Object getDelegate() {
        return delegate;
    }

}
