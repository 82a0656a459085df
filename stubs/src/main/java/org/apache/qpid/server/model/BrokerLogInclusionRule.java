// Stand-in for the broker host: a rule that decides which events a broker logger logs.
package org.apache.qpid.server.model;

public interface BrokerLogInclusionRule<X> extends ConfiguredObject<X>
{
}
