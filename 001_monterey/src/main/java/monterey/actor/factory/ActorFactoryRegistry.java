/*
 * Maps strategy names to actor factories, backed by a ConcurrentHashMap so that adds and lookups
 * may come from several threads.
 */
package monterey.actor.factory;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ActorFactoryRegistry {
    private final Map<String, ActorFactory> factories = new ConcurrentHashMap<String, ActorFactory>();

    public ActorFactoryRegistry() {}

    public ActorFactoryRegistry(Map<String, ? extends ActorFactory> factories) {
        this.factories.putAll(factories);
    }

    public void addFactory(String strategy, ActorFactory factory) {
        // A later add for the same strategy replaces the earlier factory; a null name or factory
        // throws, as ConcurrentHashMap allows no nulls.
        factories.put(strategy, factory);
    }

    public ActorFactory getFactory(String strategy) {
        ActorFactory result = factories.get(strategy);
        // Fails at once on an unknown strategy instead of returning null.
        if (result == null) throw new IllegalArgumentException("No actor factory for strategy " + strategy);
        return result;
    }
}
