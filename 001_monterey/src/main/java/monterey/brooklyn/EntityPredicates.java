/*
 * Builds Guava predicates for filtering Brooklyn entities and locations: by class, by location
 * containment, by configured actor type, and by location id. Each predicate is an anonymous class
 * that captures its argument. Each has a toString naming the test and its argument, so trace logs
 * and diagnostics show which check ran.
 */
package monterey.brooklyn;

import brooklyn.entity.Entity;
import brooklyn.location.Location;

import com.google.common.base.Predicate;
import com.google.common.base.Predicates;

import java.util.Collection;
import java.util.Iterator;

import monterey.actor.ActorSpec;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class EntityPredicates {

    protected static final Logger LOG = LoggerFactory.getLogger(EntityPredicates.class);

    /**
     * Matches any object that is an instance of clazz or a subtype; a null input never matches.
     */
    @SuppressWarnings("rawtypes")
    public static Predicate<Object> instanceOf(Class<?> clazz) {
        return (Predicate) Predicates.instanceOf(clazz);
    }

    /**
     * An entity matches only if it has at least one location and every one of its locations is
     * contained in loc. For example, an entity in {A, B} where loc contains A but not B gives
     * false.
     */
    public static Predicate<Entity> inLocation(final Location loc) {
        return new Predicate<Entity>() {
            public boolean apply(Entity entity) {
                Collection<Location> entityLocs = entity.getLocations();
                boolean result;
                // containsAllLocations returns true for an empty collection, so an entity with no
                // locations must be rejected here first.
                if (entityLocs.isEmpty()) {
                    result = false;
                } else {
                    result = containsAllLocations(entityLocs);
                }
                // The guard avoids building the argument array when trace logging is off.
                if (LOG.isTraceEnabled()) LOG.trace("{} checking entity {}: {}", new Object[] {this, entity, result});
                return result;
            }
            @Override
            public String toString() {
                return new StringBuilder()
                        .append("IsInLocation(")
                        .append(loc.getName())
                        .append(")")
                        .toString();
            }
            // Stops at the first location that loc does not contain.
            private boolean containsAllLocations(Collection<? extends Location> sublocs) {
                for (Location subloc : sublocs) {
                    if (!loc.containsLocation(subloc)) return false;
                }
                return true;
            }
        };
    }

    /**
     * Matches only monterey.brooklyn.Actor entities whose ACTOR_SPEC config names clazz. The spec
     * type is compared with the canonical name, so for a nested class the spec must hold
     * "Outer.Inner", not "Outer$Inner".
     */
    public static Predicate<Entity> ofActorType(final Class<? extends monterey.actor.Actor> clazz) {
        return new Predicate<Entity>() {
            @Override
            public boolean apply(Entity entity) {
                if (!(entity instanceof monterey.brooklyn.Actor)) return false;
                monterey.brooklyn.Actor actor = (monterey.brooklyn.Actor) entity;
                ActorSpec actorSpec = actor.getConfig(monterey.brooklyn.Actor.ACTOR_SPEC.getConfigKey());
                // An actor with no spec configured is rejected rather than failing.
                if (actorSpec == null || !actorSpec.getType().equals(clazz.getCanonicalName())) {
                    return false;
                }
                return true;
            }
            @Override
            public String toString() {
                return new StringBuilder()
                    .append("IsActorType(")
                    .append(clazz.getName())
                    .append(")")
                    .toString();
            }
        };
    }

    public static Predicate<Location> locationIdEqualTo(final String id) {
        return new Predicate<Location>() {
            @Override
            public boolean apply(Location input) {
                // A null location is rejected. Equality is checked on the location's own id, so a
                // null id argument never matches a location whose id is non-null.
                if (input != null && input.getId().equals(id)) return true;
                return false;
            }
            @Override
            public String toString() {
                return new StringBuilder()
                        .append("idEqualTo(")
                        .append(id)
                        .append(")")
                        .toString();
            }
        };
    }
}
