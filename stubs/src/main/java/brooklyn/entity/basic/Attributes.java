// Stand-in for the brooklyn management platform (not available here): only what 001_monterey calls.
package brooklyn.entity.basic;

import brooklyn.event.basic.BasicAttributeSensor;
import brooklyn.event.basic.BasicAttributeSensorAndConfigKey;
import brooklyn.event.basic.BasicNotificationSensor;

/** Sensors common to many entities. */
public interface Attributes {
    BasicAttributeSensor<Boolean> SERVICE_UP = new BasicAttributeSensor<Boolean>(Boolean.class,
            "service.isUp", "Service has been started successfully and is running");

    /** Emitted (with null) when an entity's locations change. */
    BasicNotificationSensor<Void> LOCATION_CHANGED = new BasicNotificationSensor<Void>(Void.class,
            "entity.locationChanged", "Indicates that an entity's location has been changed");

    BasicAttributeSensor<String> HOSTNAME = new BasicAttributeSensor<String>(String.class,
            "host.name", "Host name");

    BasicAttributeSensorAndConfigKey<String> JMX_SERVICE_URL = new BasicAttributeSensorAndConfigKey<String>(String.class,
            "jmx.service.url", "The URL for connecting to the MBean Server");
}
