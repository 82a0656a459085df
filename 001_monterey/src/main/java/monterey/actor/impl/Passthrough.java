/*
 * Buffers messages that arrive through the two listener callbacks until start() supplies a target,
 * then flushes the buffer to that target and forwards later messages directly. All three entry
 * points are synchronized on the instance. As a result, no message can arrive between setting the
 * target and flushing, and none can overtake a buffered one.
 */
package monterey.actor.impl;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import monterey.actor.ActorRef;
import monterey.logging.Logger;
import monterey.logging.LoggerFactory;
import monterey.venue.jms.JmsMessageListener;
import monterey.venue.management.BrokerId;
import monterey.venue.management.VenueId;

/**
 * Holds an actor's messages while it is being moved out, until start() names where they go;
 * then passes the held ones and all later ones on, in the order received.
 */
public class Passthrough implements JmsMessageListener {

    private static final Logger LOG = new LoggerFactory().getLogger(Passthrough.class);

    private final ActorRef actorRef;
    private final VenueId venueId;
    private final List<BufferedMessage> held = new ArrayList<BufferedMessage>();
    private JmsMessageListener target;

    public Passthrough(ActorRef actorRef, VenueId venueId) {
        this.actorRef = actorRef;
        this.venueId = venueId;
    }

    /**
     * Must be called once the destination listener exists. A second call replaces the target and
     * finds nothing held, since the buffer is emptied on the first call.
     */
    public synchronized void start(JmsMessageListener val) {
        LOG.debug("Actor %s in venue %s passing on %d held messages", actorRef, venueId, held.size());
        // Set before the flush. From here on onMessage sees a non-null target and stops buffering.
        target = val;
        for (BufferedMessage msg : held) {
            msg.passTo(target);
        }
        // Drops the references once delivered, so the same messages are not passed on again by a
        // later start().
        held.clear();
    }

    @Override
    public synchronized void onDirectMessage(BrokerId brokerId, ActorRef senderRef, Serializable payload, Map<String, ? extends Object> properties) {
        onMessage(BufferedMessage.newDirectMessage(brokerId, senderRef, payload, properties));
    }

    @Override
    public synchronized void onPublishedMessage(BrokerId brokerId, ActorRef senderRef, String topicName, Serializable payload, Map<String, ? extends Object> properties) {
        onMessage(BufferedMessage.newSubscriptionMessage(brokerId, senderRef, topicName, payload, properties));
    }

    /**
     * Runs only with the instance lock held, because both callers are synchronized.
     */
    private void onMessage(BufferedMessage msg) {
        if (target == null) {
            held.add(msg);
        } else {
            msg.passTo(target);
        }
    }
}
