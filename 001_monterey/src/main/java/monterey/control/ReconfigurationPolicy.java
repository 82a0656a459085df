package monterey.control;

import java.util.Collection;
import java.util.Map;

import monterey.actor.ActorRef;
import monterey.venue.management.BrokerId;
import monterey.venue.management.VenueId;

/**
 * Chooses where things go when the network is reconfigured.
 */
public interface ReconfigurationPolicy {

    BrokerId choosePrimaryBroker(VenueId venueId);

    /**
     * Chooses a new venue, other than the one being left, for each actor.
     */
    Map<ActorRef, VenueId> chooseNewVenues(Collection<ActorRef> actors, VenueId venueBeingLeft);
}
