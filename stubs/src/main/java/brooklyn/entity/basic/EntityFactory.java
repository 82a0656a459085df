// Stand-in for the brooklyn management platform (not available here): only what 001_monterey calls.
package brooklyn.entity.basic;

import java.util.Map;

import brooklyn.entity.Entity;

/** Creates the members of clusters and fabrics. */
public interface EntityFactory<T extends Entity> {
    T newEntity(Map flags, Entity owner);
}
