// Stand-in for the broker host: a logger of the broker's log events.
package org.apache.qpid.server.model;

public interface BrokerLogger<X> extends ConfiguredObject<X>
{
}
