/*
 * Lets code call a remote actor through a plain Java interface over JMS actor messaging.
 * registerProxy creates a ProxyClient under a random id, stores it in a map, and wraps it in a
 * dynamic proxy whose RemoteCallback passes interface calls to that client. Clients send through a
 * minimal ActorContext that only supports sending, getSelf and empty configuration. Replies come
 * back through onDirectMessage, which reads the client id from the SerializedResult or
 * SerializedCall payload and gives the payload to that client's onResponse; published messages are
 * not supported.
 */
package monterey.brooklyn.util;

import brooklyn.util.exceptions.Exceptions;

import com.google.common.base.Preconditions;

import java.io.Serializable;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.jms.JMSException;

import monterey.actor.ActorContext;
import monterey.actor.ActorRef;
import monterey.actor.ActorSpec;
import monterey.actor.MetricSupport;
import monterey.integration.noapi.CallbackProxying;
import monterey.integration.noapi.ProxyClient;
import monterey.integration.noapi.SerializedCall;
import monterey.integration.noapi.SerializedResult;
import monterey.util.IdGenerator;
import monterey.venue.jms.JmsActorContext;
import monterey.venue.jms.JmsMessageListener;
import monterey.venue.jms.spi.JmsAdmin;
import monterey.venue.management.BasicActorRef;
import monterey.venue.management.BrokerId;
import monterey.venue.management.VenueId;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NoApiActorProdder implements JmsMessageListener {

    private static final Logger LOG = LoggerFactory.getLogger(NoApiActorProdder.class);      

    /**
     * Timeout in milliseconds (20 seconds) handed to every ProxyClient.
     */
    private static final long TIMEOUT_MS = 20000;
    
    private final JmsAdmin admin;
    private final String id;
    private final ActorRef self;
    private final JmsActorContext jmsContext;
    private final ActorContext pseudoActorContext;
    /**
     * Keyed by each client's random id; onDirectMessage uses the id carried in every payload to
     * find the client here.
     */
    private final Map<String,ProxyClient> clients = new ConcurrentHashMap<String,ProxyClient>();
    
    public NoApiActorProdder(JmsAdmin admin, String id) throws JMSException {
        this.admin = admin;
        this.id = id;
        this.self = new BasicActorRef(id);
        
        // The start is skipped when the admin already has naming set.
        if (admin.getNaming() == null) admin.start(new VenueId("FIXME-HACKING"));  // FIXME starting always with a VenueId of "FIXME-HACKING"
        
        jmsContext = new JmsActorContext(admin, self, this);
        jmsContext.startNewConsumer();
        jmsContext.startProducer(1);
        
        // ProxyClients send through this context, which forwards to jmsContext.
        pseudoActorContext = new BasicActorContext();
    }

    public String getId() {
        return id;
    }

    public ActorRef getSelf() {
        return self;
    }
    
    public ProxyClient registerClient(ActorRef actorRef, Class<?> clazz) {
        Preconditions.checkNotNull(actorRef, "Proxy client server reference must not be null");
        Preconditions.checkNotNull(clazz, "Proxy client type must not be null");
        // This id is the key that replies are routed back by.
        String id = IdGenerator.makeRandomId(8);
        ProxyClient client = new ProxyClient(pseudoActorContext, clazz, id, actorRef, TIMEOUT_MS);
        clients.put(id, client);
        LOG.info("Registered proxy-client "+id+" for class : "+client);
        return client;
    }

    /**
     * Each call registers a new client, so no two proxies share one; the unchecked cast holds
     * because the proxy implements only clazz.
     */
    public <T> T registerProxy(ActorRef actorRef, Class<T> clazz) {
        ProxyClient client = registerClient(actorRef, clazz);
        return (T) Proxy.newProxyInstance(CallbackProxying.class.getClassLoader(), new Class[] { clazz }, new RemoteCallback(client));
    }
    
    @Override
    public void onDirectMessage(BrokerId brokerId, ActorRef senderRef, Serializable payload, Map<String, ? extends Object> properties) {
        // no headers, so look at payload to work out "return address" (i.e. registered client) this is intended for.
        String id = null;
        // Results carry the origin id and calls carry the client id, and both match the
        // registration key; any other type, null included, throws IllegalArgumentException.
        if (payload instanceof SerializedResult) {
            id = ((SerializedResult)payload).getOriginId();
        } else if (payload instanceof SerializedCall) {
            id = ((SerializedCall) payload).getClientId();
        } else {
            throw new IllegalArgumentException("Received unexpected message type: "+((payload != null) ? payload.getClass() : "null")+" from "+senderRef);
        }
        Preconditions.checkNotNull(id);
        
        ProxyClient handler = clients.get(id);
        if (LOG.isTraceEnabled()) LOG.trace(this+" forwarding response "+payload+" to "+handler);
        handler.onResponse(payload);
    }

	@Override
	public void onPublishedMessage(BrokerId brokerId, ActorRef senderRef, String topicId, Serializable payload, Map<String,? extends Object> properties) {
		// Topic delivery is not supported, so any published message throws.
		throw new UnsupportedOperationException();
	}
	
    public void close() throws JMSException {
        jmsContext.stopConsumer();
        jmsContext.stopProducer();
        admin.closeActorComms(getSelf());
    }

	/**
	 * Only sendTo, getSelf and getConfigurationParams work; every other method throws
	 * UnsupportedOperationException.
	 */
	private class BasicActorContext implements ActorContext {
		@Override
		public void sendTo(ActorRef destination, Object payload) {
			try {
				jmsContext.sendTo(destination, payload);
			} catch (JMSException e) {
				// Rethrown unchecked because the overridden ActorContext.sendTo declares no
				// JMSException.
				throw Exceptions.propagate(e);
			}
		}
	
		@Override
		public ActorRef getSelf() {
			return self;
		}
	
		@Override public Map<String, ? extends Serializable> getConfigurationParams() { return Collections.<String, Serializable>emptyMap(); }
		@Override public void publish(String topic, Object payload) { throw new UnsupportedOperationException(); }
		@Override public void subscribe(String topic) { throw new UnsupportedOperationException(); }
		@Override public void unsubscribe(String topic) { throw new UnsupportedOperationException(); }
		@Override public void terminate() { throw new UnsupportedOperationException(); }
		@Override public ActorRef lookupActor(String id) { throw new UnsupportedOperationException(); }
		@Override public ActorRef newActor(ActorSpec spec) { throw new UnsupportedOperationException(); }
	    @Override public MetricSupport getMetricSupport() { throw new UnsupportedOperationException(); }
	}

    private static class RemoteCallback implements InvocationHandler {
        private final ProxyClient client;
        
        /**
         * Filled once from Object's public methods and matched by name only, ignoring parameter
         * types.
         */
        private static final Set<String> OBJECT_METHODS = new HashSet<String>();
        static {
            for (Method m : Object.class.getMethods()) {
                OBJECT_METHODS.add(m.getName());
            }
        }
        
        public RemoteCallback(ProxyClient client) {
            this.client = Preconditions.checkNotNull(client);
        }
        
        @Override
        public Object invoke(Object proxy, Method m, Object[] args) throws Throwable {
            // Non-Object methods go to the client with an empty callbackIndexes array.
            if (!OBJECT_METHODS.contains(m.getName())) {
                int[] callbackIndexes = new int[0];
                return client.invoke(m, args, callbackIndexes);
            } else {
                // Object methods run on this handler rather than remotely, so for example toString
                // on the proxy describes the RemoteCallback.
                return m.invoke(this, args);
            }
        }
    }
}
