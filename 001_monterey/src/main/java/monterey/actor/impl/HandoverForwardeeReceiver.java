package monterey.actor.impl;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import monterey.actor.ActorRef;
import monterey.logging.Logger;
import monterey.logging.LoggerFactory;
import monterey.venue.ControlMessages;
import monterey.venue.management.BrokerId;
import monterey.venue.management.VenueId;

/**
 * In the new venue of an actor moving in: messages forwarded from the old venue go straight to
 * the delegate, while those received here are held until the old venue's LastForwarded has come,
 * so the forwarded ones are delivered first. Then the held ones follow, the delegate is told that
 * forwarding is complete, and later messages pass straight through.
 */
public class HandoverForwardeeReceiver implements HandoverForwardingListener {

    private static final Logger LOG = new LoggerFactory().getLogger(HandoverForwardeeReceiver.class);

    private final ActorRef selfRef;
    private final VenueId venueId;
    private final HandoverForwardingListener delegate;
    private final List<BufferedMessage> held = new ArrayList<BufferedMessage>();
    private boolean complete;

    public HandoverForwardeeReceiver(ActorRef selfRef, VenueId venueId, Collection<BrokerId> upstreamBrokers, Collection<String> subscribedTopics, HandoverForwardingListener delegate) {
        this.selfRef = selfRef;
        this.venueId = venueId;
        this.delegate = delegate;
        LOG.debug("Actor moving-in: actor %s in venue %s, from brokers %s, topics %s", selfRef, venueId, upstreamBrokers, subscribedTopics);
    }

    public synchronized void onForwardedMessage(ControlMessages.ForwardedMessage msg) {
        if (ControlMessages.isLastToSubscriber(msg.getPayload(), msg.getProperties())) {
            LOG.debug("Actor moving-in: actor %s in venue %s, forwarding complete; %d held messages follow", selfRef, venueId, held.size());
            complete = true;
            for (BufferedMessage heldMsg : held) {
                heldMsg.passTo(delegate);
            }
            held.clear();
            onForwardingComplete();
        } else {
            msg.passTo(delegate);
        }
    }

    @Override
    public synchronized void onDirectMessage(BrokerId brokerId, ActorRef senderRef, Serializable payload, Map<String, ? extends Object> properties) {
        onMessage(BufferedMessage.newDirectMessage(brokerId, senderRef, payload, properties));
    }

    @Override
    public synchronized void onPublishedMessage(BrokerId brokerId, ActorRef senderRef, String topicName, Serializable payload, Map<String, ? extends Object> properties) {
        onMessage(BufferedMessage.newSubscriptionMessage(brokerId, senderRef, topicName, payload, properties));
    }

    @Override
    public void onForwardingComplete() {
        delegate.onForwardingComplete();
    }

    private void onMessage(BufferedMessage msg) {
        if (complete) {
            msg.passTo(delegate);
        } else {
            held.add(msg);
        }
    }
}
