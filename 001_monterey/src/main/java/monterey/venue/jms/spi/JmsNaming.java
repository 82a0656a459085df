package monterey.venue.jms.spi;

import monterey.actor.ActorRef;
import monterey.venue.management.VenueId;

/**
 * The names of the JMS destinations, client ids and durable subscriptions used by a venue.
 */
public class JmsNaming {

    public static final String PREFIX = "monterey.";

    private final VenueId venueId;

    public JmsNaming(VenueId venueId) {
        this.venueId = venueId;
    }

    public VenueId getVenueId() {
        return venueId;
    }

    /** The queue holding the direct messages of an actor. */
    public String getActorQueueName(ActorRef actorRef) {
        return PREFIX + "actor." + actorRef.getId();
    }

    /** The queue holding the control messages of a venue. */
    public String getVenueQueueName(VenueId venue) {
        return PREFIX + "venue." + venue.getId();
    }

    /** The JMS topic for an application topic. */
    public String getTopicName(String topic) {
        return PREFIX + "topic." + topic;
    }

    /** The application topic for a JMS topic name, or null if it is not one of ours. */
    public String toApplicationTopic(String jmsTopicName) {
        String prefix = PREFIX + "topic.";
        return (jmsTopicName != null && jmsTopicName.startsWith(prefix)) ? jmsTopicName.substring(prefix.length()) : null;
    }

    /** The client id of the connections that hold an actor's durable subscriptions. */
    public String getActorClientId(ActorRef actorRef) {
        return PREFIX + "actor." + actorRef.getId();
    }

    /** The name of an actor's durable subscription to a topic. */
    public String getDurableSubscriptionName(ActorRef actorRef, String topic) {
        return actorRef.getId() + "." + topic;
    }

    @Override
    public String toString() {
        return "JmsNaming[" + venueId + "]";
    }
}
