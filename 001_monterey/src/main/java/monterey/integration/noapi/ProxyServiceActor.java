package monterey.integration.noapi;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;

import monterey.actor.Actor;
import monterey.actor.ActorContext;
import monterey.actor.MessageContext;
import monterey.actor.annotation.PreSuspend;
import monterey.logging.Logger;
import monterey.logging.LoggerFactory;

/**
 * Actor that forwards messages on to a delegate to be processed.
 *
 * The actor can be created without a delegate, in which case code will have to call {@link #setDelegate(Object)}
 * or supply the delegate class name in the configuration parameters.
 */
public class ProxyServiceActor implements Actor {

    private static final Logger LOG = new LoggerFactory().getLogger(ProxyServiceActor.class);

    public static final String DELEGATE_CLASSNAME_KEY = "DELEGATE_CLASSNAME";
    public static final String FACTORY_METHOD_KEY = "FACTORY_METHOD";

    private Object delegate;
    private ProxyService proxyService;
    private ActorContext actorContext;

    public ProxyServiceActor() {}

    /**
     * @param delegate  The object that will process invocation requests
     */
    public ProxyServiceActor(Object delegate) {
        this.delegate = delegate;
    }

    /**
     * @param delegate  The object that will process invocation requests
     */
    public void setDelegate(Object delegate) {
        Preconditions.checkState(proxyService == null, "Cannot set delegate after actor has been initialised");
        LOG.debug("Setting delegate for actor to instance %s", delegate);
        this.delegate = delegate;
    }

    /**
     * Gets the delegate object currently used by the initialised service, or null if it has been cleared.
     */
    public Object getDelegate() {
        return proxyService.getDelegate();
    }

    @VisibleForTesting
    void clearDelegate() {
        proxyService.setDelegate(null);
    }

    /**
     * Creates the delegate object if none is already set, then prepares to receive messages.
     *
     * <p>Note that the creation of the delegate will make use of either:
     * <ul>
     *     <li>the class named by {@link monterey.integration.noapi.ProxyServiceActor#DELEGATE_CLASSNAME_KEY}, instantiated via its no-arg constructor</li>
     *     <li>or {@value monterey.integration.noapi.ProxyServiceActor#FACTORY_METHOD_KEY}, which when present causes the delegate to be created
     *         by calling the static factory method on the class that <code>DELEGATE_CLASSNAME_KEY</code> refers to.</li>
     * </ul>
     */
    @Override
    public void init(ActorContext actorContext) throws Exception {
        if (delegate == null) {
            String clazzName = (String) actorContext.getConfigurationParams().get(DELEGATE_CLASSNAME_KEY);
            String factoryMethodName = (String) actorContext.getConfigurationParams().get(FACTORY_METHOD_KEY);
            if (factoryMethodName != null) {
                Preconditions.checkNotNull(clazzName, DELEGATE_CLASSNAME_KEY + " must not be null if " + FACTORY_METHOD_KEY + " is set");
                setDelegate(getClass().getClassLoader().loadClass(clazzName).getMethod(factoryMethodName).invoke(null));
            } else if (clazzName != null) {
                setDelegate(getClass().getClassLoader().loadClass(clazzName).newInstance());
            }
        }
        Preconditions.checkState(delegate != null, "Delegate must be set");

        this.actorContext = actorContext;
        this.proxyService = new ProxyService(actorContext, delegate);
        ActorRegistry.getInstance().registerActorContext(actorContext.getSelf(), actorContext);
    }

    @PreSuspend
    public void unregisterContext() {
        ActorRegistry.getInstance().unregisterActor(actorContext.getSelf());
    }

    /**
     * Receives the message encoding a particular service invocation request, and applies the encoded request to the
     * object referenced by {@link #getDelegate()}.
     */
    @Override
    public void onMessage(Object payload, MessageContext messageContext) {
        if (payload instanceof SerializedCall) {
            SerializedCall call = (SerializedCall) payload;
            LOG.debug("Received at %s, %s - %s", actorContext.getSelf(), call, call.getMethodName());

            try {
                Object result = proxyService.invoke(call);
                actorContext.sendTo(messageContext.getSource(), SerializedResult.success(call.getClientId(), call.getCorrelationId(), result));
            } catch (Exception e) {
                LOG.warn(e, "Error invoking %s on actor %s", call.getMethodName(), actorContext.getSelf());
                actorContext.sendTo(messageContext.getSource(), SerializedResult.exception(call.getClientId(), call.getCorrelationId(), e));
            }
        } else {
            String msg = "Unexpected message type: " + (payload != null ? payload.getClass().getCanonicalName() : "null") + "; " + payload;
            LOG.warn(msg+"; throwing...");
            throw new IllegalStateException(msg);
        }
    }
}
