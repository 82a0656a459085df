// Stand-in for the brooklyn management platform (not available here): only what 001_monterey calls.
package brooklyn.location;

import java.util.Collection;
import java.util.Collections;

public interface Location {
    String getId();

    String getName();

    default Location getParentLocation() {
        return null;
    }

    default Collection<Location> getChildLocations() {
        return Collections.emptyList();
    }

    /** True if the given location is this location or one of its descendants. */
    default boolean containsLocation(Location potentialDescendant) {
        for (Location loc = potentialDescendant; loc != null; loc = loc.getParentLocation()) {
            if (loc == this) return true;
        }
        return false;
    }
}
