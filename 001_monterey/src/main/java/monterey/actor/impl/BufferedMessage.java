/*
 * Captures one inbound JMS delivery so that it can be replayed later through the same listener
 * callback it came in on. The factory method picks the kind: a direct message is stored with a
 * null topic, and passTo uses that null to choose between onDirectMessage and onPublishedMessage.
 */
package monterey.actor.impl;

import java.io.Serializable;
import java.util.Map;

import monterey.actor.ActorRef;
import monterey.venue.jms.JmsMessageListener;
import monterey.venue.management.BrokerId;

/**
 * A received message held back (or passed on) by the InboundOrderGuarantor, with what is needed
 * to deliver it later to a JmsMessageListener.
 */
public class BufferedMessage {

    /**
     * Package-private, so other classes of this package can read the fields without getters.
     */
    final BrokerId brokerId;
    final ActorRef senderRef;
    final String topicName;
    final Serializable payload;
    final Map<String, ? extends Object> properties;

    public static BufferedMessage newDirectMessage(BrokerId brokerId, ActorRef senderRef, Serializable payload, Map<String, ? extends Object> properties) {
        return new BufferedMessage(brokerId, senderRef, null, payload, properties);
    }

    /**
     * A null topicName here would make passTo treat the message as a direct one.
     */
    public static BufferedMessage newSubscriptionMessage(BrokerId brokerId, ActorRef senderRef, String topicName, Serializable payload, Map<String, ? extends Object> properties) {
        return new BufferedMessage(brokerId, senderRef, topicName, payload, properties);
    }

    private BufferedMessage(BrokerId brokerId, ActorRef senderRef, String topicName, Serializable payload, Map<String, ? extends Object> properties) {
        this.brokerId = brokerId;
        this.senderRef = senderRef;
        this.topicName = topicName;
        this.payload = payload;
        // The properties map is kept as given, not copied.
        this.properties = properties;
    }

    public Serializable getPayload() {
        return payload;
    }

    public void passTo(JmsMessageListener listener) {
        if (topicName == null) {
            listener.onDirectMessage(brokerId, senderRef, payload, properties);
        } else {
            listener.onPublishedMessage(brokerId, senderRef, topicName, payload, properties);
        }
    }

    @Override
    public String toString() {
        return "BufferedMessage[from " + senderRef + (topicName != null ? " via " + topicName : "") + ": " + payload + "]";
    }
}
