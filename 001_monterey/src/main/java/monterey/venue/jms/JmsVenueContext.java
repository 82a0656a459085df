package monterey.venue.jms;

import java.io.Serializable;
import java.util.Collections;
import java.util.Enumeration;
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
 * A venue's own JMS endpoint: it consumes the venue's queue on every broker (handover states and
 * forwarded messages from other venues) and sends to other venues' queues through the primary
 * broker.
 */
public class JmsVenueContext {

    private static final Logger LOG = new LoggerFactory().getLogger(JmsVenueContext.class);

    public static final String SENDER_VENUE_PROPERTY = "JMS_monterey_senderVenue";

    private final JmsAdmin admin;
    private final VenueId venueId;
    private final JmsVenueMessageListener listener;
    private final Map<BrokerId, Session> consumerSessions = new LinkedHashMap<BrokerId, Session>();
    private Session producerSession;
    private MessageProducer producer;

    public JmsVenueContext(JmsAdmin admin, VenueId venueId, JmsVenueMessageListener listener) throws JMSException {
        this.admin = admin;
        this.venueId = venueId;
        this.listener = listener;
        for (BrokerId brokerId : admin.getBrokerIds()) {
            addBroker(brokerId);
        }
        openProducer();
    }

    public synchronized void sendTo(VenueId destination, Serializable payload) throws JMSException {
        sendTo(destination, payload, Collections.<String, Object>emptyMap());
    }

    public synchronized void sendTo(VenueId destination, Serializable payload, Map<String, ? extends Object> properties) throws JMSException {
        ObjectMessage msg = producerSession.createObjectMessage(payload);
        for (Map.Entry<String, ? extends Object> entry : properties.entrySet()) {
            msg.setObjectProperty(entry.getKey(), entry.getValue());
        }
        msg.setStringProperty(SENDER_VENUE_PROPERTY, venueId.getId());
        producer.send(admin.getVenueQueue(producerSession, destination), msg);
    }

    public synchronized void addBroker(final BrokerId brokerId) throws JMSException {
        if (consumerSessions.containsKey(brokerId)) return;
        Session session = admin.createSession(brokerId);
        MessageConsumer consumer = session.createConsumer(admin.getVenueQueue(session, venueId));
        consumer.setMessageListener(new MessageListener() {
            @Override public void onMessage(Message msg) {
                try {
                    Map<String, Object> properties = new LinkedHashMap<String, Object>();
                    for (Enumeration<?> names = msg.getPropertyNames(); names.hasMoreElements();) {
                        String name = (String) names.nextElement();
                        properties.put(name, msg.getObjectProperty(name));
                    }
                    listener.onMessage(brokerId, new VenueId(msg.getStringProperty(SENDER_VENUE_PROPERTY)),
                            ((ObjectMessage) msg).getObject(), properties);
                } catch (Exception e) {
                    LOG.error(e, "Error receiving message at venue %s via %s", venueId, brokerId);
                }
            }});
        consumerSessions.put(brokerId, session);
    }

    public synchronized void removeBroker(BrokerId brokerId) throws JMSException {
        Session session = consumerSessions.remove(brokerId);
        if (session != null) session.close();
    }

    /**
     * Sends through the admin's (new) primary broker from now on.
     */
    public synchronized void switchoverPrimaryBroker(BrokerId brokerId) throws JMSException {
        closeProducer();
        openProducer();
    }

    public synchronized void stop() {
        try {
            closeProducer();
            for (Session session : consumerSessions.values()) {
                session.close();
            }
        } catch (JMSException e) {
            LOG.warn(e, "Error stopping JMS context of venue %s", venueId);
        }
        consumerSessions.clear();
    }

    private void openProducer() throws JMSException {
        producerSession = admin.createSession(admin.getPrimaryBroker());
        producer = producerSession.createProducer(null);
    }

    private void closeProducer() throws JMSException {
        if (producerSession != null) producerSession.close();
        producerSession = null;
        producer = null;
    }
}
