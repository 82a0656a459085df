/*
 * Gives one stand-alone actor a JMS messaging link so callers can send direct messages, publish to
 * topics and subscribe, and then see what arrives. The constructor starts the admin if it has no
 * naming yet, then starts a consumer and a producer on a JmsActorContext that reports deliveries
 * back to this object. Direct and published deliveries go through the same filter: control
 * messages are skipped, null payloads rejected, and the rest optionally recorded in a synchronized
 * list before each registered listener is called. close stops the consumer and the producer and
 * then releases the actor's comms on the admin.
 */
package monterey.brooklyn.util;

import brooklyn.util.exceptions.Exceptions;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.jms.JMSException;

import monterey.actor.ActorRef;
import monterey.venue.jms.JmsActorContext;
import monterey.venue.jms.JmsMessageListener;
import monterey.venue.jms.spi.JmsAdmin;
import monterey.venue.management.BasicActorRef;
import monterey.venue.management.BrokerId;
import monterey.venue.management.VenueId;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ActorProdder implements JmsMessageListener {

    private static final Logger LOG = LoggerFactory.getLogger(ActorProdder.class);      

    /**
     * Receives each accepted payload; anything it throws is caught and logged by notifyListeners,
     * so one failing listener does not stop the rest.
     */
    public interface MessageListener {
        void onMessage(Object message);
    }

    private final JmsAdmin admin;
    private final String id;
    private final ActorRef self;
    private final JmsActorContext jmsContext;
    /**
     * Null when built with preserveReceivedMessages false, in which case nothing is recorded and
     * the getters return empty results.
     */
    private final List<Object> receivedMessages;
    /**
     * Copy-on-write, so listeners can be added or removed while notifyListeners is iterating
     * without a ConcurrentModificationException.
     */
    private final Collection<MessageListener> listeners = new CopyOnWriteArrayList<MessageListener>();
    
    /**
     * Records received messages by default.
     */
    public ActorProdder(JmsAdmin admin, String id) throws JMSException {
        this(admin, id, true);
    }
    
    public ActorProdder(JmsAdmin admin, String id, boolean preserveReceivedMessages) throws JMSException {
        this.admin = admin;
        this.id = id;
        this.self = new BasicActorRef(id);
        // The synchronized wrapper makes single adds atomic, but reading the tail or copying still
        // needs the explicit lock taken in the getters.
        this.receivedMessages = (preserveReceivedMessages) ? Collections.synchronizedList(new ArrayList<Object>()) : null;
        
        // The start is skipped when the admin already has naming set.
        if (admin.getNaming() == null) admin.start(new VenueId("FIXME-HACKING"));  // FIXME starting always with a VenueId of "FIXME-HACKING"
        
        // The context gets this object as its listener, so the consumer's deliveries arrive at
        // onDirectMessage and onPublishedMessage; both ends are started before the constructor
        // returns.
        jmsContext = new JmsActorContext(admin, self, this);
        jmsContext.startNewConsumer();
        jmsContext.startProducer(1);
    }

    public String getId() {
        return id;
    }

    public ActorRef getSelf() {
        return self;
    }
    
    public void addMessageListener(MessageListener listener) {
        listeners.add(listener);
    }
    
    public void removeMessageListener(MessageListener listener) {
        listeners.remove(listener);
    }

    /**
     * Returns null both when recording is off and when nothing has arrived yet.
     */
    public Object getLastMessage() {
        if (receivedMessages == null) return null;
        synchronized (receivedMessages) {
            return Iterables.getLast(receivedMessages, null);
        }
    }

    /**
     * A snapshot copied under the list's lock: later arrivals do not show up in it and callers
     * cannot modify it.
     */
    public List<Object> getMessages() {
        if (receivedMessages == null) return ImmutableList.of();
        synchronized (receivedMessages) {
            return Collections.unmodifiableList(new ArrayList<Object>(receivedMessages));
        }
    }
    
    /**
     * The finally block still stops the producer and releases the comms if stopping the consumer
     * throws; that exception then propagates.
     */
    public void close() throws JMSException {
        try {
            jmsContext.stopConsumer();
        } finally {
            jmsContext.stopProducer();
            admin.closeActorComms(getSelf());
        }
    }
    
    /**
     * The checked JMSException is rethrown unchecked through Exceptions.propagate, and the same is
     * done in publishTo and subscribe.
     */
    public void sendTo(ActorRef actorRef, Serializable data) {
        try {
            jmsContext.sendTo(actorRef, data);
        } catch (JMSException e) {
            throw Exceptions.propagate(e);
        }
    }

    public void sendTo(String actorId, Serializable data) {
        sendTo(new BasicActorRef(actorId), data);
    }

    public void publishTo(String topic, Serializable data) {
        try {
            jmsContext.publish(topic, data);
        } catch (JMSException e) {
            throw Exceptions.propagate(e);
        }
    }

    public void subscribe(String topic) {
        try {
            jmsContext.subscribe(topic);
        } catch (JMSException e) {
            throw Exceptions.propagate(e);
        }
    }

    @Override
    public void onDirectMessage(BrokerId brokerId, ActorRef senderRef, Serializable payload, Map<String,? extends Object> properties) {
        // Properties must be non-null; a message carrying this key is dropped before it is
        // recorded or passed to listeners.
        if (properties.containsKey("JMS_monterey_control")) {
            return;
        }
        // Checked after the control filter, so a control message with a null payload is still
        // skipped without error.
        if (payload == null) {
            throw new IllegalStateException("null payload not permitted: broker="+brokerId+"; sender="+senderRef+"; properties="+properties);
        }
        if (receivedMessages != null) receivedMessages.add(payload);
        notifyListeners(payload);
    }

    @Override
    public void onPublishedMessage(BrokerId brokerId, ActorRef senderRef, String topicId, Serializable payload, Map<String,? extends Object> properties) {
        // Same filter as for direct messages; the topic appears only in the error text.
        if (properties.containsKey("JMS_monterey_control")) {
            return;
        }
        if (payload == null) {
            throw new IllegalStateException("null payload not permitted: broker="+brokerId+"; sender="+senderRef+"; topic="+topicId+"; properties="+properties);
        }
        if (receivedMessages != null) receivedMessages.add(payload);
        notifyListeners(payload);
    }
    
    /**
     * Calls listeners in the order they were added, and each is called even if an earlier one
     * threw.
     */
    private void notifyListeners(Serializable payload) {
        for (MessageListener listener : listeners) {
            try {
                listener.onMessage(payload);
            } catch (Exception e) {
                LOG.warn("Error while notifying listener "+listener+" of message: "+payload);
            }
        }
    }
}
