package monterey.venue.jms;

import java.io.Serializable;
import java.util.Map;

import monterey.actor.ActorRef;
import monterey.venue.management.BrokerId;

/**
 * Receives the messages that arrive for one actor: direct messages on its queue, and messages
 * published to the topics it subscribes to.
 */
public interface JmsMessageListener {

    void onDirectMessage(BrokerId brokerId, ActorRef senderRef, Serializable payload,
            Map<String, ? extends Object> properties);

    void onPublishedMessage(BrokerId brokerId, ActorRef senderRef, String topicName,
            Serializable payload, Map<String, ? extends Object> properties);
}
