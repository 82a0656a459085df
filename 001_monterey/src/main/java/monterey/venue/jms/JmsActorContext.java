package monterey.venue.jms;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageListener;
import javax.jms.MessageProducer;
import javax.jms.ObjectMessage;
import javax.jms.Session;
import javax.jms.Topic;

import monterey.actor.ActorRef;
import monterey.logging.Logger;
import monterey.logging.LoggerFactory;
import monterey.venue.ControlMessages;
import monterey.venue.jms.spi.JmsAdmin;
import monterey.venue.management.ActorMigrationMode;
import monterey.venue.management.BasicActorRef;
import monterey.venue.management.BrokerId;
import monterey.venue.management.TransitionId;
import monterey.venue.management.VenueId;

/**
 * One actor's JMS endpoint in a venue. Direct messages arrive on a queue named after the actor
 * and published messages on the topics it subscribes to, on every broker of the venue; they are
 * passed to the listener. Sends and publishes go out through the primary broker, each message
 * carrying the sender and the current route id.
 * <p>
 * When an actor moves with a subscriber switch, the new venue consumes before the old one stops.
 * The new venue then puts a switch marker (a {@link ControlMessages.LastForwarded} flagged with
 * {@link #BROKER_PROPERTY}) on each of the actor's topics and on its queue. The old venue passes
 * on everything up to the marker, hands the marker to its listener, and stops consuming there;
 * the new venue drops what it receives on a topic before the marker. So each message reaches the
 * actor through exactly one venue.
 */
public class JmsActorContext {
    private static final Logger LOG = new LoggerFactory().getLogger(JmsActorContext.class);

    public static final String SENDER_PROPERTY = "JMS_monterey_senderId";
    public static final String ROUTE_ID_PROPERTY = "JMS_monterey_routeId";
    public static final String CONTROL_PROPERTY = "JMS_monterey_control";
    /** Set on switch markers: the URL of the broker the marker went through. */
    public static final String BROKER_PROPERTY = "JMS_monterey_broker";
    /** Set on switch markers: the venue that now subscribes. */
    public static final String SUBSCRIBER_VENUE_PROPERTY = "JMS_monterey_subscriberVenue";

    private final JmsAdmin admin;
    private final ActorRef self;
    private final JmsMessageListener listener;
    private final ActorMigrationMode migrationMode;

    private final Object producerLock = new Object();
    private Session producerSession; // guarded by producerLock
    private MessageProducer producer; // guarded by producerLock
    private int routeId; // guarded by producerLock

    private final Set<ActorRef> actorsSentTo = Collections.synchronizedSet(new LinkedHashSet<ActorRef>());
    private final Set<String> topicsPublishedTo = Collections.synchronizedSet(new LinkedHashSet<String>());
    private final Set<String> topicsSubscribedTo = Collections.synchronizedSet(new LinkedHashSet<String>());

    private final Object consumerLock = new Object();
    private boolean consuming; // guarded by consumerLock
    private final Map<BrokerId, BrokerConsumer> consumers = new LinkedHashMap<BrokerId, BrokerConsumer>(); // guarded by consumerLock

    public JmsActorContext(JmsAdmin admin, ActorRef self, JmsMessageListener listener) throws JMSException {
        this.admin = admin;
        this.self = self;
        this.listener = listener;
        this.migrationMode = admin.getActorMigrationMode();
    }

    public ActorRef getSelf() {
        return self;
    }

    // ---------------------------------------------------------------- producing

    /** Opens the producer on the primary broker; messages sent from now on carry the route id. */
    public void startProducer(int routeId) throws JMSException {
        synchronized (producerLock) {
            closeProducer();
            this.routeId = routeId;
            openProducer();
        }
    }

    public void stopProducer() throws JMSException {
        synchronized (producerLock) {
            closeProducer();
        }
    }

    /** Moves the producer to the admin's (new) primary broker, sending on the new route from now on. */
    public void switchoverPrimaryBroker(int newRouteId) throws JMSException {
        synchronized (producerLock) {
            boolean wasOpen = producer != null;
            closeProducer();
            this.routeId = newRouteId;
            if (wasOpen) {
                openProducer();
            }
        }
    }

    public void sendTo(ActorRef destination, Object payload) throws JMSException {
        sendTo(destination, payload, Collections.<String, Object>emptyMap());
    }

    public void sendTo(ActorRef destination, Object payload, Map<String, ? extends Object> properties) throws JMSException {
        synchronized (producerLock) {
            checkProducer();
            send(admin.getActorQueue(producerSession, destination), payload, properties);
        }
        actorsSentTo.add(destination);
    }

    public void publish(String topic, Object payload) throws JMSException {
        publish(topic, payload, Collections.<String, Object>emptyMap());
    }

    public void publish(String topic, Object payload, Map<String, ? extends Object> properties) throws JMSException {
        synchronized (producerLock) {
            checkProducer();
            send(admin.getTopic(producerSession, topic), payload, properties);
        }
        topicsPublishedTo.add(topic);
    }

    private void openProducer() throws JMSException {
        producerSession = admin.createPrimarySession("actor " + self);
        producer = producerSession.createProducer(null);
    }

    private void closeProducer() throws JMSException {
        Session session = producerSession;
        producerSession = null;
        producer = null;
        if (session != null) {
            session.close();
        }
    }

    private void checkProducer() throws JMSException {
        if (producer == null) {
            throw new javax.jms.IllegalStateException("Producer of actor " + self + " not started");
        }
    }

    private void send(Destination destination, Object payload, Map<String, ? extends Object> properties) throws JMSException {
        send(producerSession, producer, destination, payload, properties, routeId);
    }

    private void send(Session session, MessageProducer messageProducer, Destination destination, Object payload,
            Map<String, ? extends Object> properties, int route) throws JMSException {
        if (payload != null && !(payload instanceof Serializable)) {
            throw new IllegalArgumentException("Payload of actor " + self + " not serializable: " + payload.getClass().getName());
        }
        ObjectMessage msg = session.createObjectMessage((Serializable) payload);
        if (properties != null) {
            for (Map.Entry<String, ? extends Object> entry : properties.entrySet()) {
                if (entry.getValue() != null) {
                    msg.setObjectProperty(entry.getKey(), entry.getValue());
                }
            }
        }
        msg.setStringProperty(SENDER_PROPERTY, self.getId());
        msg.setIntProperty(ROUTE_ID_PROPERTY, route);
        messageProducer.send(destination, msg);
    }

    // ---------------------------------------------------------------- consuming

    /** Starts consuming for a new actor: its queue and any topics it subscribed to while starting. */
    public void startNewConsumer() throws JMSException {
        startConsuming(false);
    }

    /**
     * Starts consuming for an actor that moved in: its queue and the topics it was subscribed to
     * in its old venue. With a subscriber switch, the queue is handed over by a switch marker
     * and topic messages are dropped until {@link #switchoverSubscriptions} puts theirs.
     */
    public void startMigratedConsumer(Collection<String> subscribedTopics) throws JMSException {
        if (subscribedTopics != null) {
            topicsSubscribedTo.addAll(subscribedTopics);
        }
        startConsuming(migrationMode == ActorMigrationMode.USE_BROKER_WITH_ATOMIC_SUBSCRIBER_SWITCH);
    }

    /**
     * Takes the actor's topic subscriptions over from the old venue: puts a switch marker on each
     * topic through every broker; the old venue stops at it, and this venue delivers after it.
     */
    public void switchoverSubscriptions(Collection<String> topics, VenueId oldVenueId, VenueId newVenueId) throws JMSException {
        LOG.debug("Actor %s switching subscriptions %s from venue %s to %s", self, topics, oldVenueId, newVenueId);
        List<BrokerConsumer> current;
        synchronized (consumerLock) {
            for (String topic : topics) {
                topicsSubscribedTo.add(topic);
                for (BrokerConsumer c : consumers.values()) {
                    c.subscribe(topic, true);
                }
            }
            current = new ArrayList<BrokerConsumer>(consumers.values());
        }
        for (BrokerConsumer c : current) {
            for (String topic : topics) {
                c.sendSwitchMarker(admin.getTopic(c.session, topic), newVenueId);
            }
        }
    }

    public void subscribe(String topic) throws JMSException {
        synchronized (consumerLock) {
            topicsSubscribedTo.add(topic);
            if (consuming) {
                for (BrokerConsumer c : consumers.values()) {
                    c.subscribe(topic, false);
                }
            }
        }
    }

    public void unsubscribe(String topic) throws JMSException {
        synchronized (consumerLock) {
            topicsSubscribedTo.remove(topic);
            if (consuming) {
                for (BrokerConsumer c : consumers.values()) {
                    c.unsubscribe(topic, true);
                }
            } else if (migrationMode == ActorMigrationMode.USE_DURABLE_SUBSCRIPTION) {
                removeDurableSubscriptions(Collections.singleton(topic));
            }
        }
    }

    /** Stops consuming; durable subscriptions stay on the brokers, keeping messages for the actor. */
    public void stopConsumer() throws JMSException {
        synchronized (consumerLock) {
            consuming = false;
            JMSException failure = null;
            for (BrokerConsumer c : consumers.values()) {
                try {
                    c.close();
                } catch (JMSException e) {
                    failure = e;
                }
            }
            consumers.clear();
            if (failure != null) throw failure;
        }
    }

    /** Stops consuming for good: the actor's durable subscriptions are removed too. */
    public void terminateConsumer() throws JMSException {
        synchronized (consumerLock) {
            stopConsumer();
            if (migrationMode == ActorMigrationMode.USE_DURABLE_SUBSCRIPTION) {
                removeDurableSubscriptions(getTopicsSubscribedTo());
            }
            topicsSubscribedTo.clear();
        }
    }

    /** Stops consuming and producing, and releases the actor's connections. */
    public void stop() throws JMSException {
        try {
            stopConsumer();
            stopProducer();
        } finally {
            admin.closeActorComms(self);
        }
    }

    /** Starts consuming through a broker the venue has just added. */
    public void addBroker(TransitionId transitionId, BrokerId brokerId) throws JMSException {
        synchronized (consumerLock) {
            if (consuming && !consumers.containsKey(brokerId)) {
                consumers.put(brokerId, openConsumer(brokerId, false));
            }
        }
    }

    /** Stops consuming through a broker the venue is removing. */
    public void removeBroker(TransitionId transitionId, BrokerId brokerId) throws JMSException {
        synchronized (consumerLock) {
            BrokerConsumer c = consumers.remove(brokerId);
            if (c != null) {
                c.close();
            }
        }
    }

    public Set<ActorRef> getActorsSentTo() {
        synchronized (actorsSentTo) {
            return Collections.unmodifiableSet(new LinkedHashSet<ActorRef>(actorsSentTo));
        }
    }

    public Set<String> getTopicsPublishedTo() {
        synchronized (topicsPublishedTo) {
            return Collections.unmodifiableSet(new LinkedHashSet<String>(topicsPublishedTo));
        }
    }

    public Set<String> getTopicsSubscribedTo() {
        synchronized (topicsSubscribedTo) {
            return Collections.unmodifiableSet(new LinkedHashSet<String>(topicsSubscribedTo));
        }
    }

    /** The brokers this actor receives through. */
    public Collection<BrokerId> getBrokerIds() {
        synchronized (consumerLock) {
            if (consuming) {
                return Collections.unmodifiableSet(new LinkedHashSet<BrokerId>(consumers.keySet()));
            }
        }
        return admin.getBrokerIds();
    }

    private void startConsuming(boolean migratingBySwitch) throws JMSException {
        synchronized (consumerLock) {
            if (consuming) {
                return;
            }
            try {
                for (BrokerId brokerId : admin.getBrokerIds()) {
                    consumers.put(brokerId, openConsumer(brokerId, migratingBySwitch));
                }
                consuming = true;
            } catch (JMSException e) {
                for (BrokerConsumer c : consumers.values()) {
                    try { c.close(); } catch (JMSException e2) { /* already failing */ }
                }
                consumers.clear();
                throw e;
            }
        }
    }

    private BrokerConsumer openConsumer(BrokerId brokerId, boolean migratingBySwitch) throws JMSException {
        BrokerConsumer c = new BrokerConsumer(brokerId);
        try {
            if (migratingBySwitch) {
                // The old venue stops taking from the queue when it reaches this marker
                c.sendSwitchMarker(admin.getActorQueue(c.session, self), admin.getNaming().getVenueId());
            }
            c.consumeDirect();
            for (String topic : getTopicsSubscribedTo()) {
                c.subscribe(topic, migratingBySwitch);
            }
            return c;
        } catch (JMSException e) {
            try { c.close(); } catch (JMSException e2) { /* already failing */ }
            throw e;
        }
    }

    private void removeDurableSubscriptions(Collection<String> topics) throws JMSException {
        if (topics.isEmpty()) return;
        for (BrokerId brokerId : admin.getBrokerIds()) {
            Session session = admin.createActorSession(self, brokerId);
            try {
                for (String topic : topics) {
                    try {
                        session.unsubscribe(admin.getNaming().getDurableSubscriptionName(self, topic));
                    } catch (javax.jms.InvalidDestinationException e) {
                        LOG.debug("Actor %s had no durable subscription to %s on %s", self, topic, brokerId);
                    }
                }
            } finally {
                session.close();
            }
        }
    }

    private boolean isSwitchMarker(Message msg) throws JMSException {
        return msg.propertyExists(BROKER_PROPERTY) && msg.propertyExists(SUBSCRIBER_VENUE_PROPERTY);
    }

    private boolean isMarkerForThisVenue(Message msg) throws JMSException {
        VenueId venueId = admin.getNaming() == null ? null : admin.getNaming().getVenueId();
        return venueId != null && venueId.getId().equals(msg.getStringProperty(SUBSCRIBER_VENUE_PROPERTY));
    }

    static Map<String, Object> readProperties(Message msg) throws JMSException {
        Map<String, Object> result = new LinkedHashMap<String, Object>();
        Enumeration<?> names = msg.getPropertyNames();
        while (names.hasMoreElements()) {
            String name = (String) names.nextElement();
            result.put(name, msg.getObjectProperty(name));
        }
        return result;
    }

    private static Serializable readPayload(Message msg) throws JMSException {
        if (msg instanceof ObjectMessage) {
            return ((ObjectMessage) msg).getObject();
        }
        throw new JMSException("Unexpected message type " + msg.getClass().getName());
    }

    private static ActorRef readSender(Message msg) throws JMSException {
        String senderId = msg.getStringProperty(SENDER_PROPERTY);
        return senderId == null ? null : new BasicActorRef(senderId);
    }

    /** What this actor consumes through one broker, on one session. */
    private class BrokerConsumer {
        final BrokerId brokerId;
        final Session session;
        volatile MessageConsumer direct;
        final Map<String, MessageConsumer> topicConsumers = Collections.synchronizedMap(new HashMap<String, MessageConsumer>());
        /** Topics on which messages are dropped until this venue's switch marker arrives. */
        final Set<String> awaitingMarker = Collections.synchronizedSet(new HashSet<String>());

        BrokerConsumer(BrokerId brokerId) throws JMSException {
            this.brokerId = brokerId;
            this.session = admin.createActorSession(self, brokerId);
        }

        void consumeDirect() throws JMSException {
            direct = session.createConsumer(admin.getActorQueue(session, self));
            direct.setMessageListener(new MessageListener() {
                @Override
                public void onMessage(Message msg) {
                    onDirect(msg);
                }
            });
        }

        void subscribe(String topic, boolean awaitSwitchMarker) throws JMSException {
            if (topicConsumers.containsKey(topic)) {
                return;
            }
            if (awaitSwitchMarker) {
                awaitingMarker.add(topic);
            }
            Topic jmsTopic = admin.getTopic(session, topic);
            MessageConsumer consumer = (migrationMode == ActorMigrationMode.USE_DURABLE_SUBSCRIPTION)
                    ? session.createDurableSubscriber(jmsTopic, admin.getNaming().getDurableSubscriptionName(self, topic))
                    : session.createConsumer(jmsTopic);
            final String topicName = topic;
            consumer.setMessageListener(new MessageListener() {
                @Override
                public void onMessage(Message msg) {
                    onPublished(topicName, msg);
                }
            });
            topicConsumers.put(topic, consumer);
        }

        void unsubscribe(String topic, boolean removeDurable) throws JMSException {
            MessageConsumer consumer = topicConsumers.remove(topic);
            awaitingMarker.remove(topic);
            if (consumer != null) {
                consumer.close();
            }
            if (removeDurable && migrationMode == ActorMigrationMode.USE_DURABLE_SUBSCRIPTION) {
                session.unsubscribe(admin.getNaming().getDurableSubscriptionName(self, topic));
            }
        }

        void sendSwitchMarker(Destination destination, VenueId newVenueId) throws JMSException {
            MessageProducer markerProducer = session.createProducer(null);
            try {
                Map<String, Object> props = new LinkedHashMap<String, Object>();
                props.put(CONTROL_PROPERTY, true);
                props.put(BROKER_PROPERTY, brokerId.getUrl());
                props.put(SUBSCRIBER_VENUE_PROPERTY, newVenueId.getId());
                int route;
                synchronized (producerLock) {
                    route = routeId;
                }
                send(session, markerProducer, destination, new ControlMessages.LastForwarded(self), props, route);
            } finally {
                markerProducer.close();
            }
        }

        void close() throws JMSException {
            topicConsumers.clear();
            awaitingMarker.clear();
            direct = null;
            session.close();
        }

        private void onDirect(Message msg) {
            try {
                if (isSwitchMarker(msg)) {
                    if (isMarkerForThisVenue(msg)) {
                        return; // our own marker, taken after the old venue stopped
                    }
                    // Another venue now consumes this actor's queue: stop taking from it
                    MessageConsumer consumer = direct;
                    direct = null;
                    listener.onDirectMessage(brokerId, readSender(msg), readPayload(msg), readProperties(msg));
                    if (consumer != null) consumer.close();
                    return;
                }
                listener.onDirectMessage(brokerId, readSender(msg), readPayload(msg), readProperties(msg));
            } catch (Exception e) {
                LOG.error(e, "Error delivering direct message to actor %s via %s", self, brokerId);
            }
        }

        private void onPublished(String topic, Message msg) {
            try {
                if (isSwitchMarker(msg)) {
                    Serializable payload = readPayload(msg);
                    if (!(payload instanceof ControlMessages.LastForwarded)
                            || !self.equals(((ControlMessages.LastForwarded) payload).getActorRef())) {
                        return; // another actor's switch
                    }
                    if (isMarkerForThisVenue(msg)) {
                        awaitingMarker.remove(topic); // from here on, this venue delivers
                        return;
                    }
                    // This venue's subscription is switched away: pass the marker on and stop
                    MessageConsumer consumer = topicConsumers.remove(topic);
                    listener.onPublishedMessage(brokerId, readSender(msg), topic, payload, readProperties(msg));
                    if (consumer != null) consumer.close();
                    return;
                }
                if (awaitingMarker.contains(topic)) {
                    return; // still delivered through the old venue
                }
                listener.onPublishedMessage(brokerId, readSender(msg), topic, readPayload(msg), readProperties(msg));
            } catch (Exception e) {
                LOG.error(e, "Error delivering message on topic %s to actor %s via %s", topic, self, brokerId);
            }
        }
    }

    @Override
    public String toString() {
        return "JmsActorContext[" + self + "]";
    }
}
