package monterey.venue.management;

import monterey.actor.ActorSpec;

/**
 * The venue's outbound side: where it reports its events, and asks for new actors to be created.
 */
public interface VenueOutboundControl extends VenueOutboundListener {
    void requestNewActor(ActorSpec spec);
}
