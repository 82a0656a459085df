/*
 * Managed-object interface for a broker log inclusion rule of type UserOrConnectionSpecific,
 * exposing a logger name, a level and three attributes that each default to .*: connection name,
 * remote container id and username.
 */
package org.apache.qpid.server.logging.logback;

import org.apache.qpid.server.logging.LogLevel;
import org.apache.qpid.server.model.BrokerLogInclusionRule;
import org.apache.qpid.server.model.ManagedAttribute;
import org.apache.qpid.server.model.ManagedObject;

@ManagedObject( category=false, type=BrokerUserOrConnectionLogInclusionRule.TYPE )
public interface BrokerUserOrConnectionLogInclusionRule<X extends BrokerUserOrConnectionLogInclusionRule<X>>
    extends BrokerLogInclusionRule<X>, LogBackLogInclusionRule
{
    /**
     * Type name used in the ManagedObject annotation above; LOGGER_NAME and LEVEL hold the
     * attribute names as strings.
     */
    String TYPE = "UserOrConnectionSpecific";
    String LOGGER_NAME = "loggerName";
    String LEVEL = "level";

    /**
     * Immutable, so the logger name chosen at creation, ROOT by default, cannot be changed
     * afterwards.
     */
    @ManagedAttribute( defaultValue = "ROOT", immutable = true)
    String getLoggerName();

    /**
     * Defaults to INFO; allowed values come from LogLevel#validValues().
     */
    @ManagedAttribute( defaultValue = "INFO",
            validValues = "org.apache.qpid.server.logging.LogLevel#validValues()")
    LogLevel getLevel();

    @ManagedAttribute( defaultValue = ".*")
    String getConnectionName();

    @ManagedAttribute( defaultValue = ".*")
    String getRemoteContainerId();

    @ManagedAttribute( defaultValue = ".*")
    String getUsername();
}
