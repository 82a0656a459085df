/*
 * Keeps the venue's queue consumed on each broker and sends to other venues' queues. The
 * constructor opens one consumer session per broker the admin lists, then the producer on the
 * primary session. If either step fails, stop closes what was opened and the exception is
 * rethrown. The consumer sessions are guarded by this object's monitor and the producer by
 * producerLock, so sends and broker changes take different locks. Each received message goes
 * through deliver, which unpacks the sender venue, payload and properties for the listener.
 */
package monterey.venue.jms;

import java.io.Serializable;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageListener;
import javax.jms.MessageProducer;
import javax.jms.ObjectMessage;
import javax.jms.Session;

import monterey.logging.Logger;
import monterey.logging.LoggerFactory;
import monterey.venue.jms.spi.JmsAdmin;
import monterey.venue.management.BrokerId;
import monterey.venue.management.VenueId;

/**
 * The venue's own JMS endpoint: consumes the venue's queue on every broker, passing what arrives
 * to the listener, and sends to other venues' queues through the primary broker.
 */
public class JmsVenueContext {
    private static final Logger LOG = new LoggerFactory().getLogger(JmsVenueContext.class);

    /**
     * Set on every message sendTo sends, and read back by deliver to rebuild the sender VenueId.
     */
    public static final String SENDER_VENUE_PROPERTY = "JMS_monterey_senderVenueId";

    private final JmsAdmin admin;
    private final VenueId venueId;
    private final JmsVenueMessageListener listener;

    private final Object producerLock = new Object();
    private Session producerSession; // guarded by producerLock
    private MessageProducer producer; // guarded by producerLock

    /**
     * Only the session is kept per broker, because closing it also ends the consumer created on
     * it.
     */
    private final Map<BrokerId, Session> consumerSessions = new LinkedHashMap<BrokerId, Session>(); // guarded by this
    /**
     * Set by stop and never cleared, so addBroker cannot start consuming again on a stopped
     * context.
     */
    private boolean stopped; // guarded by this

    public JmsVenueContext(JmsAdmin admin, VenueId venueId, JmsVenueMessageListener listener) throws JMSException {
        this.admin = admin;
        this.venueId = venueId;
        this.listener = listener;
        // If a broker or the producer fails, stop closes the sessions already opened and marks the
        // context stopped, so a failed constructor leaves no open session behind.
        try {
            for (BrokerId brokerId : admin.getBrokerIds()) {
                addBroker(brokerId);
            }
            synchronized (producerLock) {
                openProducer();
            }
        } catch (JMSException e) {
            stop();
            throw e;
        }
    }

    public VenueId getVenueId() {
        return venueId;
    }

    public void sendTo(VenueId destination, Serializable payload) throws JMSException {
        sendTo(destination, payload, Collections.<String, Object>emptyMap());
    }

    public void sendTo(VenueId destination, Serializable payload, Map<String, ? extends Object> properties) throws JMSException {
        synchronized (producerLock) {
            // The producer is null until the constructor opens it and again after stop, so a send
            // then fails with the JMS IllegalStateException.
            if (producer == null) {
                throw new javax.jms.IllegalStateException("Venue context of " + venueId + " not running");
            }
            ObjectMessage msg = producerSession.createObjectMessage(payload);
            if (properties != null) {
                for (Map.Entry<String, ? extends Object> entry : properties.entrySet()) {
                    // Entries with a null value are skipped rather than set on the message.
                    if (entry.getValue() != null) {
                        msg.setObjectProperty(entry.getKey(), entry.getValue());
                    }
                }
            }
            // Set after the caller's properties, so a caller entry with the same name is
            // overwritten.
            msg.setStringProperty(SENDER_VENUE_PROPERTY, venueId.getId());
            producer.send(admin.getVenueQueue(producerSession, destination), msg);
        }
    }

    /** Sends through the admin's (new) primary broker from now on. */
    public void switchoverPrimaryBroker(BrokerId brokerId) throws JMSException {
        // Close and reopen run under one lock, so each send goes either through the old session or
        // through the new one. If openProducer fails, producer stays null and sends throw until
        // the producer is opened again.
        synchronized (producerLock) {
            closeProducer();
            openProducer();
        }
    }

    /** Starts consuming the venue's queue on the broker. */
    public synchronized void addBroker(final BrokerId brokerId) throws JMSException {
        // A broker that is already consumed, or any broker after stop, is ignored, so each broker
        // has at most one consumer.
        if (stopped || consumerSessions.containsKey(brokerId)) {
            return;
        }
        Session session = admin.createSession(brokerId);
        try {
            MessageConsumer consumer = session.createConsumer(admin.getVenueQueue(session, venueId));
            consumer.setMessageListener(new MessageListener() {
                @Override
                public void onMessage(Message msg) {
                    deliver(brokerId, msg);
                }
            });
        } catch (JMSException e) {
            // On failure the new session is closed, and it is recorded only after its listener is
            // set.
            session.close();
            throw e;
        }
        consumerSessions.put(brokerId, session);
    }

    /** Stops consuming on the broker. */
    public void removeBroker(BrokerId brokerId) throws JMSException {
        Session session;
        // The session is removed under the monitor but closed outside it, so addBroker and stop do
        // not wait on the close.
        synchronized (this) {
            session = consumerSessions.remove(brokerId);
        }
        if (session != null) {
            session.close();
        }
    }

    /** Stops consuming and sending; errors are logged. */
    public void stop() {
        Map<BrokerId, Session> sessions;
        // The sessions are copied and cleared under the monitor, then closed outside it; a failed
        // close is logged and the loop goes on.
        synchronized (this) {
            stopped = true;
            sessions = new LinkedHashMap<BrokerId, Session>(consumerSessions);
            consumerSessions.clear();
        }
        for (Map.Entry<BrokerId, Session> entry : sessions.entrySet()) {
            try {
                entry.getValue().close();
            } catch (JMSException e) {
                LOG.warn(e, "Error closing venue %s session on broker %s", venueId, entry.getKey());
            }
        }
        // The producer is closed last, after every consumer session.
        synchronized (producerLock) {
            try {
                closeProducer();
            } catch (JMSException e) {
                LOG.warn(e, "Error closing venue %s producer", venueId);
            }
        }
    }

    private void openProducer() throws JMSException {
        producerSession = admin.createPrimarySession("venue " + venueId);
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

    private void deliver(BrokerId brokerId, Message msg) {
        try {
            Map<String, Object> props = JmsActorContext.readProperties(msg);
            String sender = msg.getStringProperty(SENDER_VENUE_PROPERTY);
            // A message that is not an ObjectMessage is still delivered, with a null payload.
            Serializable payload = (msg instanceof ObjectMessage) ? ((ObjectMessage) msg).getObject() : null;
            listener.onMessage(brokerId, sender == null ? null : new VenueId(sender), payload, props);
        } catch (Exception e) {
            // Any failure, including one thrown by the listener, is logged here and not passed to
            // the JMS delivery thread.
            LOG.error(e, "Error delivering message to venue %s via %s", venueId, brokerId);
        }
    }

    @Override
    public String toString() {
        return "JmsVenueContext[" + venueId + "]";
    }
}
