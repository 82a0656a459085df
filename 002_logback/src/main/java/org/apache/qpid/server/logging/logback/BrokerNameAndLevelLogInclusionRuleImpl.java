/*
 * Rule that reads its logger name and level at each call and passes both, with the event, to
 * LogBackLogInclusionRule.matches, so changing the level applies from the next event on.
 */
package org.apache.qpid.server.logging.logback;

import java.util.Map;

import ch.qos.logback.classic.spi.ILoggingEvent;

import org.apache.qpid.server.logging.LogLevel;
import org.apache.qpid.server.model.AbstractConfiguredObject;
import org.apache.qpid.server.model.BrokerLogger;

public class BrokerNameAndLevelLogInclusionRuleImpl extends AbstractConfiguredObject<BrokerNameAndLevelLogInclusionRuleImpl>
        implements BrokerNameAndLevelLogInclusionRule<BrokerNameAndLevelLogInclusionRuleImpl>
{
    BrokerNameAndLevelLogInclusionRuleImpl(Map<String, Object> attributes, BrokerLogger<?> brokerLogger)
    {
        super(attributes, brokerLogger);
    }

    @Override
    public String getLoggerName()
    {
        return (String) getAttribute(LOGGER_NAME);
    }

    @Override
    public LogLevel getLevel()
    {
        // String.valueOf accepts the stored level either as text or as a value, and
        // LogLevel.valueOf parses that text.
        return LogLevel.valueOf(String.valueOf(getAttribute(LEVEL)));
    }

    @Override
    public boolean includes(ILoggingEvent event)
    {
        return LogBackLogInclusionRule.matches(getLoggerName(), getLevel(), event);
    }
}
