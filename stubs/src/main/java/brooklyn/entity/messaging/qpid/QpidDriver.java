// Stand-in for the brooklyn management platform (not available here): only what 001_monterey calls.
package brooklyn.entity.messaging.qpid;

import brooklyn.entity.basic.lifecycle.StartStopDriver;

/**
 * The driver of a QpidBroker.
 */
public interface QpidDriver extends StartStopDriver {
    int getAmqpPort();

    int getJmxPort();

    /** The connection URL of the running broker. */
    String getBrokerUrl();

    /** The JMX service URL of the running broker. */
    String getJmxServiceUrl();
}
