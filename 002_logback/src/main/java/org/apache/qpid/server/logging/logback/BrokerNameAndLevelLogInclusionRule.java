/*
 * Declares the managed "NameAndLevel" rule type, whose loggerName is fixed once set and whose
 * level is limited to LogLevel's valid values. It also extends LogBackLogInclusionRule, so an
 * appender filter can ask it whether an event is included. The constants are the attribute keys
 * the implementation reads.
 */
package org.apache.qpid.server.logging.logback;

import org.apache.qpid.server.logging.LogLevel;
import org.apache.qpid.server.model.BrokerLogInclusionRule;
import org.apache.qpid.server.model.ManagedAttribute;
import org.apache.qpid.server.model.ManagedObject;

@ManagedObject( category=false, type=BrokerNameAndLevelLogInclusionRule.TYPE )
public interface BrokerNameAndLevelLogInclusionRule<X extends BrokerNameAndLevelLogInclusionRule<X>>
    extends BrokerLogInclusionRule<X>, LogBackLogInclusionRule
{
    String TYPE = "NameAndLevel";
    String LOGGER_NAME = "loggerName";
    String LEVEL = "level";

    @ManagedAttribute( defaultValue = "ROOT", immutable = true)
    String getLoggerName();

    @ManagedAttribute( defaultValue = "INFO",
            validValues = "org.apache.qpid.server.logging.LogLevel#validValues()")
    LogLevel getLevel();
}
