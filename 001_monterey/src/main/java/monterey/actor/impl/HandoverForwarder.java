/*
 * Builds the set of switch markers to await: one key per upstream broker for the actor's queue,
 * plus one per broker and subscribed topic. Every inbound message is then filtered: a marker
 * removes its key, and anything else goes to the delegate. When the last awaited key is removed,
 * it sends a LastForwarded control message through the delegate and then signals completion. The
 * message callbacks are synchronized, so marker counting and forwarding happen one at a time.
 */
package monterey.actor.impl;

import java.io.Serializable;
import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import com.google.common.collect.ImmutableMap;

import monterey.actor.ActorRef;
import monterey.logging.Logger;
import monterey.logging.LoggerFactory;
import monterey.venue.ControlMessages;
import monterey.venue.management.BrokerId;
import monterey.venue.management.VenueId;

/**
 * In the old venue of an actor moving out by subscriber switch: passes each message still
 * received on to the delegate (which forwards it to the new venue), until the new venue's switch
 * marker has come through every upstream broker on the actor's queue and on each subscribed
 * topic. Then forwards a LastForwarded control message and tells the delegate it is complete.
 */
public class HandoverForwarder implements HandoverForwardingListener {

    private static final Logger LOG = new LoggerFactory().getLogger(HandoverForwarder.class);

    private final ActorRef selfRef;
    private final VenueId venueId;
    private final HandoverForwardingListener delegate;
    /**
     * Holds keys from markerKey; for 2 brokers and 3 topics it starts with 2 + 2×3 = 8 keys.
     */
    private final Set<String> awaitedMarkers = new HashSet<String>();

    public HandoverForwarder(ActorRef selfRef, VenueId venueId, Collection<BrokerId> upstreamBrokers, Collection<String> subscribedTopics, HandoverForwardingListener delegate) {
        this.selfRef = selfRef;
        this.venueId = venueId;
        this.delegate = delegate;
        // With no upstream brokers the set starts empty, and since onMarker needs a successful
        // removal, completion is then never signalled.
        for (BrokerId brokerId : upstreamBrokers) {
            awaitedMarkers.add(markerKey(brokerId, null));
            for (String topic : subscribedTopics) {
                awaitedMarkers.add(markerKey(brokerId, topic));
            }
        }
        LOG.debug("Actor moving-out: actor %s in venue %s, awaiting switch markers %s", selfRef, venueId, awaitedMarkers);
    }

    private static String markerKey(BrokerId brokerId, String topic) {
        // A queue key ends with the separator and nothing after it, while a topic key ends with
        // the topic name.
        return brokerId + "|" + (topic != null ? topic : "");
    }

    @Override
    public synchronized void onDirectMessage(BrokerId brokerId, ActorRef senderRef, Serializable payload, Map<String, ? extends Object> properties) {
        // Only a message carrying the JMS_monterey_broker property counts as a marker; a
        // LastToSubscriber payload without it is forwarded like any other message. properties must
        // not be null.
        if (properties.get("JMS_monterey_broker") != null && ControlMessages.isLastToSubscriber(payload, properties)) {
            onMarker(brokerId, null);
        } else {
            delegate.onDirectMessage(brokerId, senderRef, payload, properties);
        }
    }

    @Override
    public synchronized void onPublishedMessage(BrokerId brokerId, ActorRef senderRef, String topicName, Serializable payload, Map<String, ? extends Object> properties) {
        // Same test for topics; the marker's key uses the topic the message arrived on.
        if (properties.get("JMS_monterey_broker") != null && ControlMessages.isLastToSubscriber(payload, properties)) {
            onMarker(brokerId, topicName);
        } else {
            delegate.onPublishedMessage(brokerId, senderRef, topicName, payload, properties);
        }
    }

    @Override
    public void onForwardingComplete() {
        delegate.onForwardingComplete();
    }

    private void onMarker(BrokerId brokerId, String topic) {
        // remove returns false for a marker that is not awaited or has already been seen, so
        // duplicates neither count twice nor signal completion again once the set is empty.
        if (awaitedMarkers.remove(markerKey(brokerId, topic)) && awaitedMarkers.isEmpty()) {
            LOG.debug("Actor moving-out: actor %s in venue %s, all messages forwarded", selfRef, venueId);
            // The LastForwarded message reaches the delegate before completion is signalled, and
            // after every message forwarded before it.
            ControlMessages.ForwardedMessage.newControlMessage(new ControlMessages.LastForwarded(selfRef),
                    ImmutableMap.of("JMS_monterey_control", (Object) true)).passTo(delegate);
            delegate.onForwardingComplete();
        }
    }
}
