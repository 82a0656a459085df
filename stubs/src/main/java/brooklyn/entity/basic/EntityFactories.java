// Stand-in for the brooklyn management platform (not available here): only what 001_monterey calls.
package brooklyn.entity.basic;

import java.util.LinkedHashMap;
import java.util.Map;

import brooklyn.entity.Entity;

import com.google.common.base.Function;

import groovy.lang.Closure;

/** Calls a "factory" flag: an {@link EntityFactory}, a Groovy closure of (flags[, owner]) or a Function of flags. */
public class EntityFactories {
    private EntityFactories() {
    }

    @SuppressWarnings({ "rawtypes", "unchecked" })
    public static Entity newEntity(Object factory, Map flags, Entity owner) {
        Map f = (flags == null) ? new LinkedHashMap() : new LinkedHashMap(flags);
        Object result;
        if (factory instanceof EntityFactory) {
            result = ((EntityFactory) factory).newEntity(f, owner);
        } else if (factory instanceof Closure) {
            Closure closure = (Closure) factory;
            result = (closure.getMaximumNumberOfParameters() >= 2) ? closure.call(f, owner) : closure.call(f);
        } else if (factory instanceof Function) {
            result = ((Function) factory).apply(f);
        } else {
            throw new IllegalArgumentException("Unsupported entity factory "+factory+" (owner "+owner+")");
        }
        if (!(result instanceof Entity)) {
            throw new IllegalStateException("Factory "+factory+" returned "+result+", not an entity");
        }
        return (Entity) result;
    }
}
