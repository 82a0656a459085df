package monterey.integration.noapi;

import com.google.common.base.Preconditions;
import com.google.common.base.Throwables;
import com.google.common.util.concurrent.SettableFuture;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import monterey.actor.ActorContext;
import monterey.actor.ActorRef;
import monterey.logging.Logger;
import monterey.logging.LoggerFactory;
import monterey.util.IdGenerator;

/**
 * A client that can act as a local delegate on behalf of a service on a remote actor.
 *
 * <p>When a call includes a callback argument, the argument is replaced with a serialisable reference
 * to the sending actor, so that the service can make routable calls to the callback on the client.
 *
 * <p>{@code ProxyClient} instances should be owned by the client actor, and they should route message responses
 * by calling {@link #onResponse(Object)}.
 *
 * @see CallbackProxying
 * @see ProxyService
 * @see ProxyServiceActor
 */
public class ProxyClient {

    private static final Logger LOG = new LoggerFactory().getLogger(ProxyClient.class);

    private final ActorContext actorContext;

    private final Class<?> type;

    private final String clientId;
    private final ActorRef serviceActorRef;
    private final long serviceCallsTimeoutInMillis;

    private final Map<String, SettableFuture<Object>> callFutures = new ConcurrentHashMap<>();

    private final Map<String, CallbackProxying.CallbackSource> callbacks = new ConcurrentHashMap<>();

    public ProxyClient(ActorContext actorContext, Class<?> type, String clientId, ActorRef serviceActorRef, long serviceCallsTimeoutInMillis) {
        this.actorContext = actorContext;
        this.type = type;
        this.clientId = clientId;
        this.serviceActorRef = serviceActorRef;
        this.serviceCallsTimeoutInMillis = serviceCallsTimeoutInMillis;
    }

    /**
     * Invoke the specified method, with no callback arguments.
     *
     * @see #invoke(Method, Object[], int[])
     */
    public Object invoke(Method m, Object[] args) throws Throwable {
        return invoke(m, args, new int[0]);
    }

    /**
     * @see #invoke(Method, Object[], int[])
     */
    public Object invoke(Method m, List<Object> args, int[] callbackArgIndexes) throws Throwable {
        return invoke(m, args.toArray(), callbackArgIndexes);
    }

    /**
     * Perform a remote invocation of the method on the remote instance if the method belongs to the service type,
     * otherwise invoke it on this client.
     *
     * <p>As well as the method and arguments to invoke, this method needs to know which arguments are callbacks.
     * Those arguments are substituted so that the remote side can invoke the callback on the original client.
     *
     * @param m  The method to invoke
     * @param args  Arguments to pass to the remote call
     * @param callbackArgIndexes Indexes of arguments that are an implementation of a callback
     * @return  The result of the method call
     * @throws IllegalArgumentException  If the method is neither on the service type nor on this client
     */
    public Object invoke(Method m, Object[] args, int[] callbackArgIndexes) throws Throwable {
        if (isMethodOnInterface(m)) {
            return invokeRemotely(m, args, callbackArgIndexes);
        } else if (isMethodOnThis(m)) {
            return invokeOnThis(m, args);
        } else {
            throw new IllegalArgumentException("Unknown method " + m.getName() +
                    "(" + Arrays.toString(m.getParameterTypes()) + ") on " + type + " or proxy");
        }
    }

    /**
     * Should be called when this actor receives a {@link SerializedResult} response or a {@link SerializedCall}
     */
    public void onResponse(Object data) {
        if (LOG.isTraceEnabled()) LOG.trace("Proxy-client %s:%s received response from %s: %s", actorContext.getSelf(), clientId, serviceActorRef, data);

        if (data instanceof SerializedResult) {
            String correlationId = ((SerializedResult)data).getCorrelationId();
            SettableFuture<Object> callFuture = callFutures.remove(correlationId);
            if (callFuture == null) {
                LOG.warn("Proxy-client %s:%s received uncorrelated result from %s: %s", actorContext.getSelf(), clientId, serviceActorRef, data);
            } else {
                if (((SerializedResult) data).getType() == SerializedResult.ResultType.SUCCESS) {
                    callFuture.set(((SerializedResult) data).getResult());
                } else {
                    callFuture.setException(((SerializedResult) data).getException());
                }
            }

        } else if (data instanceof SerializedCall) {
            String correlationId = ((SerializedCall)data).getCorrelationId();
            CallbackProxying.CallbackSource localCallback = callbacks.get(correlationId);
            if (localCallback == null) {
                throw new IllegalStateException("Client " + clientId + " received call with correlationId" + correlationId + ", but no corresponding callback registered");
            }
            localCallback.invoke((SerializedCall) data);

        } else {
            throw new IllegalArgumentException("Invalid response type: type=" + ((data != null ) ? data.getClass().getCanonicalName() : "") + "; value=" + data);
        }
    }

    private Object invokeRemotely(Method m, Object[] args, int[] callbackArgIndexes) throws Throwable {
        Preconditions.checkNotNull(m, "method");
        Preconditions.checkArgument((args != null ? args.length : 0) == m.getParameterTypes().length,
                "expected " + m.getParameterTypes().length + " arguments, but received " + (args != null ? args.length : 0));

        if (callbackArgIndexes.length > 0) {
            args = args.clone();
            for (int index : callbackArgIndexes) {
                Object callback = args[index];
                String callbackCorrelationId = IdGenerator.makeRandomId(8);
                CallbackProxying.CallbackSource callbackSource = new CallbackProxying.CallbackSource(actorContext, clientId, callbackCorrelationId, callback);
                callbacks.put(callbackCorrelationId, callbackSource);
                args[index] = callbackSource.newSerializedCallback();
            }
        }

        String correlationId = IdGenerator.makeRandomId(8);
        SettableFuture<Object> callFuture = SettableFuture.create();
        callFutures.put(correlationId, callFuture);

        SerializedCall serializedCall = new SerializedCall(clientId, correlationId, m, args, callbackArgIndexes);
        if (LOG.isTraceEnabled()) LOG.trace("Proxy-client %s:%s sending to %s: %s", actorContext.getSelf(), clientId, serviceActorRef, serializedCall);

        actorContext.sendTo(serviceActorRef, serializedCall);

        try {
            return callFuture.get(serviceCallsTimeoutInMillis, TimeUnit.MILLISECONDS);

        } catch (ExecutionException e) {
            LOG.warn(e, "Error when executing remote method: method=" + m.getName());
            throw e.getCause();

        } catch (InterruptedException e) {
            LOG.warn(e, "Error when executing remote method: method=" + m.getName());
            Thread.currentThread().interrupt();
            callFutures.remove(correlationId);
            throw Throwables.propagate(e);

        } catch (TimeoutException e) {
            LOG.warn(e, "Timeout when executing remote method on " + serviceActorRef + " after " + serviceCallsTimeoutInMillis + "ms: method=" + m.getName());
            callFutures.remove(correlationId);
            throw Throwables.propagate(e);

        }
    }

    private Object invokeOnThis(Method m, Object[] args) throws Throwable {
        return m.invoke(this, args);
    }

    private boolean isMethodOnInterface(Method m) {
        try {
            return type.getMethod(m.getName(), m.getParameterTypes()) != null;
        } catch(NoSuchMethodException e) {
            return false;
        }
    }

    private boolean isMethodOnThis(Method m) {
        try {
            return getClass().getMethod(m.getName(), m.getParameterTypes()) != null;
        } catch(NoSuchMethodException e) {
            return false;
        }
    }

}
