// Stand-in for the brooklyn management platform (not available here): only what 001_monterey calls.
package brooklyn.entity.messaging;

import brooklyn.entity.Entity;
import brooklyn.event.basic.BasicAttributeSensor;

/**
 * An entity that runs a message broker, reached at its BROKER_URL.
 */
public interface MessageBroker extends Entity {
    BasicAttributeSensor<String> BROKER_URL = new BasicAttributeSensor<String>(String.class,
            "broker.url", "Broker Connection URL");

    /** Sets the BROKER_URL attribute. */
    void setBrokerUrl();
}
