package monterey.actor.impl;

import java.util.Collections;

import monterey.actor.ActorRef;
import monterey.venue.management.BrokerId;
import monterey.venue.management.VenueId;

/**
 * The forwardee receiver for a move by durable subscription: no switch markers are involved, the
 * old venue forwards until its executor has finished.
 */
public class HandoverForwardeeReceiverForDurableSubscription extends HandoverForwardeeReceiver {

    public HandoverForwardeeReceiverForDurableSubscription(ActorRef selfRef, VenueId venueId, HandoverForwardingListener delegate) {
        super(selfRef, venueId, Collections.<BrokerId>emptySet(), Collections.<String>emptySet(), delegate);
    }
}
