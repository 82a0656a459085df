/*
 * Builds JMX ObjectNames from the venue pattern here and the actor pattern held on Actor. A
 * malformed name is rethrown unchecked rather than as the checked MalformedObjectNameException.
 */
package monterey.brooklyn;

import brooklyn.util.exceptions.Exceptions;

import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;

/**
 * JMX names under which a venue and its actors are registered.
 */
public class Venues {

    /**
     * The %s is replaced by the venue id. An id containing characters that ObjectName forbids in
     * values makes the name malformed.
     */
    public static final String VENUE = "monterey:type=Venue,id=%s";

    public static ObjectName getVenueMBeanName(String venueId) {
        return toObjectName(String.format(VENUE, venueId));
    }

    public static ObjectName getActorMBeanName(String venueId, String actorId) {
        // Actor.ACTOR is formatted with the venue id first and the actor id second.
        return toObjectName(String.format(Actor.ACTOR, venueId, actorId));
    }

    private static ObjectName toObjectName(String name) {
        try {
            return new ObjectName(name);
        } catch (MalformedObjectNameException e) {
            throw Exceptions.propagate(e);
        }
    }
}
