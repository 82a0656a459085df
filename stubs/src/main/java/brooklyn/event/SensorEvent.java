// Stand-in for the brooklyn management platform (not available here): only what 001_monterey calls.
package brooklyn.event;

import brooklyn.entity.Entity;

public interface SensorEvent<T> {
    Sensor<T> getSensor();
    Entity getSource();
    T getValue();
    long getTimestamp();
}
