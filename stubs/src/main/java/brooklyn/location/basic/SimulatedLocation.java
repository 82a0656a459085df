// Stand-in for the brooklyn management platform (not available here): only what 001_monterey calls.
package brooklyn.location.basic;

import java.util.Collections;
import java.util.Map;

/** A location that is just a name: for entities that run inside this JVM. */
public class SimulatedLocation extends AbstractLocation {
    public SimulatedLocation() {
        this(Collections.emptyMap());
    }

    public SimulatedLocation(Map<?, ?> flags) {
        super(flags);
    }
}
