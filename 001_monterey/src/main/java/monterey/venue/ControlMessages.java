/*
 * Defines the serializable payloads used during actor handover. There are four changeover markers
 * sharing an actor and an old and new route id, a marker sent after an actor's last forwarded
 * message, and a wrapper for a forwarded message. ForwardedMessage keeps everything a listener
 * needs and replays it through passTo as a direct or a published message, depending on whether it
 * has a topic name. isLastToSubscriber recognises the end marker only when a control property also
 * flags it.
 */
package monterey.venue;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

import monterey.actor.ActorRef;
import monterey.venue.jms.JmsMessageListener;
import monterey.venue.management.BrokerId;

/**
 * Control messages exchanged between actors and venues during handover.
 */
public class ControlMessages {

    /** True if the message is the marker that a forwarding subscriber has finished. */
    public static boolean isLastToSubscriber(Serializable payload, Map<String, ? extends Object> properties) {
        // Both conditions must hold. A LastForwarded without a non-null "JMS_monterey_control"
        // value returns false, and so does that property with any other payload.
        return payload instanceof LastForwarded && properties.get("JMS_monterey_control") != null;
    }

    /**
     * Abstract base of the four changeover markers. The subclasses add no state, so the concrete
     * class alone tells which marker a message is. A LastFromOld for route 3 to 4 prints as
     * LastFromOld[ref,3->4], where ref is the actorRef's toString.
     */
    public abstract static class Changeover implements Serializable {
        private static final long serialVersionUID = 1L;
        private final ActorRef actorRef;
        private final int oldRouteId;
        private final int newRouteId;

        protected Changeover(ActorRef actorRef, int oldRouteId, int newRouteId) {
            this.actorRef = actorRef;
            this.oldRouteId = oldRouteId;
            this.newRouteId = newRouteId;
        }

        public ActorRef getActorRef() { return actorRef; }
        public int getOldRouteId() { return oldRouteId; }
        public int getNewRouteId() { return newRouteId; }

        @Override
        public String toString() {
            return getClass().getSimpleName() + "[" + actorRef + "," + oldRouteId + "->" + newRouteId + "]";
        }
    }

    public static class LastFromOld extends Changeover {
        private static final long serialVersionUID = 1L;
        public LastFromOld(ActorRef actorRef, int oldRouteId, int newRouteId) { super(actorRef, oldRouteId, newRouteId); }
    }

    public static class FirstFromNew extends Changeover {
        private static final long serialVersionUID = 1L;
        public FirstFromNew(ActorRef actorRef, int oldRouteId, int newRouteId) { super(actorRef, oldRouteId, newRouteId); }
    }

    public static class LastViaOld extends Changeover {
        private static final long serialVersionUID = 1L;
        public LastViaOld(ActorRef actorRef, int oldRouteId, int newRouteId) { super(actorRef, oldRouteId, newRouteId); }
    }

    public static class FirstViaNew extends Changeover {
        private static final long serialVersionUID = 1L;
        public FirstViaNew(ActorRef actorRef, int oldRouteId, int newRouteId) { super(actorRef, oldRouteId, newRouteId); }
    }

    /** Sent by the old venue after the last forwarded message of an actor. */
    public static class LastForwarded implements Serializable {
        private static final long serialVersionUID = 1L;
        private final ActorRef actorRef;

        public LastForwarded(ActorRef actorRef) { this.actorRef = actorRef; }
        public ActorRef getActorRef() { return actorRef; }

        @Override
        public String toString() { return "LastForwarded[" + actorRef + "]"; }
    }

    /** A message received by a moving-out actor, forwarded to its new venue. */
    public static class ForwardedMessage implements Serializable {
        private static final long serialVersionUID = 1L;
        private final BrokerId brokerId;
        private final ActorRef senderRef;
        private final String topicName;
        private final Serializable payload;
        private final Map<String, Object> properties;

        /**
         * Direct messages carry no topic name, which is exactly what isDirect and passTo test.
         */
        public static ForwardedMessage newDirectMessage(BrokerId brokerId, ActorRef senderRef, Serializable payload, Map<String, ? extends Object> properties) {
            return new ForwardedMessage(brokerId, senderRef, null, payload, properties);
        }

        public static ForwardedMessage newSubscriptionMessage(BrokerId brokerId, ActorRef senderRef, String topicName, Serializable payload, Map<String, ? extends Object> properties) {
            return new ForwardedMessage(brokerId, senderRef, topicName, payload, properties);
        }

        /**
         * A control message has no broker, sender or topic, so passTo hands it to onDirectMessage
         * with null broker and sender.
         */
        public static ForwardedMessage newControlMessage(Serializable payload, Map<String, ? extends Object> properties) {
            return new ForwardedMessage(null, null, null, payload, properties);
        }

        private ForwardedMessage(BrokerId brokerId, ActorRef senderRef, String topicName, Serializable payload, Map<String, ? extends Object> properties) {
            this.brokerId = brokerId;
            this.senderRef = senderRef;
            this.topicName = topicName;
            this.payload = payload;
            // The properties are copied into a LinkedHashMap that keeps the source's iteration
            // order, so later changes to the caller's map do not show here. A null map throws
            // NullPointerException.
            this.properties = new LinkedHashMap<String, Object>(properties);
        }

        public BrokerId getBrokerId() { return brokerId; }
        public ActorRef getSenderRef() { return senderRef; }
        public String getTopicName() { return topicName; }
        public Serializable getPayload() { return payload; }
        /**
         * Returns the internal copy itself, so changes made through it alter what passTo later
         * delivers.
         */
        public Map<String, Object> getProperties() { return properties; }
        public boolean isDirect() { return topicName == null; }

        /**
         * Dispatch rests only on topicName: null goes to onDirectMessage, anything else to
         * onPublishedMessage. The stored fields are passed unchanged.
         */
        public void passTo(JmsMessageListener listener) {
            if (topicName == null) {
                listener.onDirectMessage(brokerId, senderRef, payload, properties);
            } else {
                listener.onPublishedMessage(brokerId, senderRef, topicName, payload, properties);
            }
        }

        @Override
        public String toString() {
            // The " via topic" part appears only for subscription messages.
            return "ForwardedMessage[" + senderRef + (topicName != null ? " via " + topicName : "") + ": " + payload + "]";
        }
    }
}
