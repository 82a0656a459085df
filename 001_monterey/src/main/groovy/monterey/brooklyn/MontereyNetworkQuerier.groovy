/*
 * Builds snapshot maps from a MontereyNetwork: actor attribute values, each actor's venue, each
 * venue's location, and actor references grouped by source. Each query walks the network's current
 * members anew and returns a new mutable map, so later changes to the network are not reflected.
 */
package monterey.brooklyn

import brooklyn.location.Location
import com.google.common.base.Splitter
import com.google.common.collect.ImmutableList
import monterey.actor.ActorRef

public class MontereyNetworkQuerier {
    
    private final MontereyNetwork montereyNetwork
    
    MontereyNetworkQuerier(MontereyNetwork montereyNetwork) {
        this.montereyNetwork = montereyNetwork
    }
    
    public Map<ActorRef, Map<ActorRef, ?>> lookupActorUsageBySource(String sensorName) {
        // Splits the dotted sensor name into its parts before lookup, e.g. "a.b" becomes ["a",
        // "b"]; Guava's splitter keeps empty segments.
        final List sensorNameParts = ImmutableList.copyOf(Splitter.on('.').split(sensorName))
        final Map result = [:]
        for (Actor actor : montereyNetwork.getActors().members) {
            final ActorRef recipient = actor.getActorRef()
            // Each actor's attribute here must be a map keyed by source ActorRef, since its
            // entries are cast and iterated below; an actor that has none yet adds nothing.
            final Map receiptCounts = actor.getAttribute(sensorNameParts) ?: [:]
            for (Map.Entry entry : receiptCounts.entrySet()) {
                final ActorRef source = (ActorRef) entry.getKey()
                final Long val = (Long) entry.getValue()
                Map fromSource = result.get(source)
                // The inner map for a source is created on first sight, so sources seen from
                // several actors share one entry.
                if (fromSource == null) {
                    fromSource = [:]
                    result.put(source, fromSource)
                }
                fromSource.put(recipient, val)
            }
        }
        return result
    }
    
    public Map<Actor, ?> lookupAttributeOfAllActors(String sensorName, Closure actorFilter) {
        final List sensorNameParts = ImmutableList.copyOf(Splitter.on('.').split(sensorName))
        final Map result = [:]
        for (Actor actor : montereyNetwork.getActors().members) {
            // The filter's result is read with Groovy truth, so null or false excludes the actor.
            if (actorFilter.call(actor)) {
                final Object val = actor.getAttributeByNameParts(sensorNameParts)
                result.put(actor, val)
            }
        }
        return result
    }
    
    public Map<Actor, Venue> lookupVenueOfAllActors() {
        final Map result = [:]
        for (Actor actor : montereyNetwork.getActors().members) {
            final Venue venue = (Venue) actor.getAttribute(Actor.CONTAINER)
            result.put(actor, venue)
        }
        return result
    }
    
    public Map<Venue, Location> lookupLocationOfAllVenues() {
        final Map result = [:]
        for (Venue venue : montereyNetwork.getVenues()) {
            // A venue with no locations maps to null rather than being left out.
            final Location location = venue.getLocations().size() > 0 ? venue.firstLocation() : null
            result.put(venue, location)
        }
        return result
    }
    
    // Looks the attribute up on every actor, without filtering
    public Map<Actor, ?> lookupAttributeOfAllActors(String sensorName) {
        // The trailing closure is the filter, accepting every actor.
        return lookupAttributeOfAllActors(sensorName) { true }
    }
}
