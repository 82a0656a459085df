package monterey.integration.noapi;

import com.google.common.base.Preconditions;

import java.io.Serializable;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.HashSet;
import java.util.Set;

import monterey.actor.ActorContext;
import monterey.actor.ActorRef;
import monterey.logging.Logger;
import monterey.logging.LoggerFactory;

public class CallbackProxying {

    private static final Logger LOG = new LoggerFactory().getLogger(CallbackProxying.class);

    /**
     * Creates a dynamic proxy (an object implementing the specified parameter type), that will enable callback requests
     * to be sent to the remote callback on the original client.
     */
    public static <T> T newRemoteCallback(Class<T> clazz, SerializedCallback serializedCallback, ActorContext actorContext) {
        return (T) Proxy.newProxyInstance(CallbackProxying.class.getClassLoader(), new Class[] { clazz, Serializable.class },
                new RemoteCallback(serializedCallback, actorContext));
    }

    /**
     * Wraps a local callback instance, such as one passed as a callback argument to a remote call.
     * Enables {@link SerializedCall} instances to be issued against the callback; the call is then applied to the
     * underlying local callback instance.
     */
    public static class CallbackSource {
        final ActorRef localActorRef;
        final String clientId;
        final String correlationId;
        final Object callback;
        final ProxyService invocationWrapper;

        public CallbackSource(ActorContext localActorContext, String clientId, String correlationId, Object callback) {
            Preconditions.checkNotNull(localActorContext, "localActorContext");
            this.localActorRef = localActorContext.getSelf();
            this.clientId = Preconditions.checkNotNull(clientId, "clientId");
            this.correlationId = Preconditions.checkNotNull(correlationId, "correlationId");
            this.callback = Preconditions.checkNotNull(callback, "callback");
            this.invocationWrapper = new ProxyService(localActorContext, callback);
        }

        /**
         * Applies the specified call to the underlying local callback instance that is wrapped by this object.
         */
        public void invoke(SerializedCall call) {
            LOG.debug("Callback %s@%s.%s, received call %s (on %s)", localActorRef, clientId, correlationId, call.getMethodName(), callback);
            invocationWrapper.invoke(call);
        }

        public SerializedCallback newSerializedCallback() {
            return new SerializedCallback(localActorRef, clientId, correlationId);
        }

    }

    /**
     * Acts as an (actor-)remote representation of a local callback instance on the client, such as that which is
     * passed as an argument when a remote API method is invoked by a client.
     *
     * <p>An instance of this class is created dynamically - with the service-side representation of the callback interface -
     * by a call to {@link CallbackProxying#newRemoteCallback(Class, SerializedCallback, ActorContext)}.
     *
     * <p>Method invocations that are invoked on the dynamic proxy will be applied remotely to the original local
     * callback instance, by transferring them to the {@link CallbackSource}.
     */
    public static class RemoteCallback implements InvocationHandler, Serializable {

        private static final long serialVersionUID = -1579229556988318468L;

        private final ActorRef remoteRef;
        private final ActorRef localRef;
        private final String clientId;
        private final String correlationId;
        private transient volatile ActorContext actorContext;

        public RemoteCallback(SerializedCallback serializedCallback, ActorContext actorContext) {
            Preconditions.checkNotNull(serializedCallback);
            this.remoteRef = serializedCallback.actorRef;
            this.clientId = serializedCallback.clientId;
            this.correlationId = serializedCallback.correlationId;
            this.actorContext = Preconditions.checkNotNull(actorContext, "actorContext");
            this.localRef = actorContext.getSelf();
        }

        private static final Set<String> OBJECT_METHODS = new HashSet<>();
        static {
            for (Method m : Object.class.getMethods()) {
                OBJECT_METHODS.add(m.getName());
            }
        }

        /**
         * Non-Object method invocations are applied remotely, via a {@link SerializedCall} encoded message; methods
         * named like Object-methods (equals/toString etc) are invoked locally on this handler.
         */
        @Override
        public Object invoke(Object proxy, Method m, Object[] args) throws Throwable {
            if (!OBJECT_METHODS.contains(m.getName())) {
                SerializedCall call = new SerializedCall(clientId, correlationId, m, args);
                LOG.debug("Callback %s received %s - %s", correlationId, call, call.getMethodName());
                getActorContext().sendTo(remoteRef, call);
                return null;
            } else {
                return m.invoke(this, args);
            }
        }

        private ActorContext getActorContext() {
            if (actorContext == null) {
                actorContext = Preconditions.checkNotNull(ActorRegistry.getInstance().getActorContext(localRef), "No actor context for " + localRef);
            }
            return actorContext;
        }
    }

    /**
     * An actor-transportable simplified pointer to a {@link CallbackSource} local callback instance.
     * Can be created by a call to {@link CallbackSource#newSerializedCallback()}.
     */
    public static class SerializedCallback implements Serializable {

        private static final long serialVersionUID = -6552648221995490889L;

        final ActorRef actorRef;
        final String clientId;
        final String correlationId;

        SerializedCallback(ActorRef actorRef, String clientId, String correlationId) {
            this.actorRef = actorRef;
            this.clientId = clientId;
            this.correlationId = correlationId;
        }
    }
}
