/*
 * Answers placement questions from what the BrooklynAdapter currently reports; nothing is cached
 * between calls. Primary-broker choice ignores the venue asked about. Actor placement first
 * filters venues to live candidates, then deals actors out in turn.
 */
package monterey.brooklyn;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import monterey.actor.ActorRef;
import monterey.control.BrooklynAdapter;
import monterey.control.ReconfigurationPolicy;
import monterey.control.VenueManager;
import monterey.venue.management.BrokerId;
import monterey.venue.management.VenueId;

/**
 * Picks the first known broker as primary, and spreads actors round-robin over the other live venues.
 */
public class DefaultReconfigurationPolicy implements ReconfigurationPolicy {

    private final BrooklynAdapter brooklynAdapter;

    public DefaultReconfigurationPolicy(BrooklynAdapter brooklynAdapter) {
        this.brooklynAdapter = brooklynAdapter;
    }

    @Override
    public BrokerId choosePrimaryBroker(VenueId venueId) {
        Collection<BrokerId> brokerIds = brooklynAdapter.lookupAllBrokerIds();
        // Takes the first in the adapter's iteration order. Returns null when no broker is known.
        return brokerIds.isEmpty() ? null : brokerIds.iterator().next();
    }

    @Override
    public Map<ActorRef, VenueId> chooseNewVenues(Collection<ActorRef> actors, VenueId venueBeingLeft) {
        List<VenueId> candidates = new ArrayList<VenueId>();
        for (VenueId venueId : brooklynAdapter.lookupAllVenueIds()) {
            VenueManager venue = brooklynAdapter.lookupVenueManager(venueId);
            // Excludes the venue being left, venues without a manager, and venues that are
            // terminated, failed or planned to terminate.
            if (!venueId.equals(venueBeingLeft) && venue != null && venue.isAlive() && !venue.isPlannedTerminating()) {
                candidates.add(venueId);
            }
        }
        Map<ActorRef, VenueId> result = new LinkedHashMap<ActorRef, VenueId>();
        // Throws only when there is something to place. An empty actor collection returns an empty
        // map even with no candidates, which also avoids a modulo by zero.
        if (candidates.isEmpty() && !actors.isEmpty()) {
            throw new IllegalStateException("No venue to move actors "+actors+" to from "+venueBeingLeft);
        }
        int i = 0;
        for (ActorRef actor : actors) {
            // Round-robin in the actors' iteration order; for example, actors a, b, c over
            // candidates [v1, v2] give a→v1, b→v2, c→v1. The LinkedHashMap keeps that order.
            result.put(actor, candidates.get(i++ % candidates.size()));
        }
        return result;
    }
}
