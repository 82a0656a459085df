// Stand-in for the brooklyn management platform (not available here): only what 001_monterey calls.
package brooklyn.entity.trait;

import java.util.Collection;

import brooklyn.entity.basic.Attributes;
import brooklyn.event.basic.BasicAttributeSensor;
import brooklyn.location.Location;

public interface Startable {
    BasicAttributeSensor<Boolean> SERVICE_UP = Attributes.SERVICE_UP;

    void start(Collection<? extends Location> locations);

    void stop();

    void restart();
}
