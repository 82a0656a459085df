// Stand-in for the brooklyn management platform (not available here): only what 001_monterey calls.
package brooklyn.entity;

import java.util.Collection;

import brooklyn.config.ConfigKey;
import brooklyn.event.AttributeSensor;
import brooklyn.event.basic.BasicAttributeSensorAndConfigKey;
import brooklyn.location.Location;

public interface Entity {
    String getId();
    String getDisplayName();
    Entity getOwner();
    Collection<Entity> getOwnedChildren();
    Collection<Location> getLocations();
    <T> T getAttribute(AttributeSensor<T> sensor);
    <T> T getConfig(ConfigKey<T> key);
    <T> T getConfig(BasicAttributeSensorAndConfigKey<T> key);
}
