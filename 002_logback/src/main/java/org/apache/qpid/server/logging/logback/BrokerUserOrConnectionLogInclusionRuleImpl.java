/*
 * Reads all its attributes at each event, so updates apply from the next one. The logger name and
 * level are checked with the same shared matcher as the name-and-level rule, and the MDC checks
 * are added on top. The parent is taken as any configured object rather than only a broker logger.
 */
package org.apache.qpid.server.logging.logback;

import java.util.Map;

import ch.qos.logback.classic.spi.ILoggingEvent;

import org.apache.qpid.server.logging.LogLevel;
import org.apache.qpid.server.model.AbstractConfiguredObject;
import org.apache.qpid.server.model.ConfiguredObject;

/**
 * Lets through the events whose MDC username, connectionName and remoteContainerId match the
 * rule's expressions, from a matching logger at or above the rule's level.
 */
public class BrokerUserOrConnectionLogInclusionRuleImpl extends AbstractConfiguredObject<BrokerUserOrConnectionLogInclusionRuleImpl>
        implements BrokerUserOrConnectionLogInclusionRule<BrokerUserOrConnectionLogInclusionRuleImpl>
{
    BrokerUserOrConnectionLogInclusionRuleImpl(Map<String, Object> attributes, ConfiguredObject<?> logger)
    {
        super(attributes, logger);
    }

    @Override
    public String getLoggerName()
    {
        return (String) getAttribute(LOGGER_NAME);
    }

    @Override
    public LogLevel getLevel()
    {
        return LogLevel.valueOf(String.valueOf(getAttribute(LEVEL)));
    }

    @Override
    public String getConnectionName()
    {
        return (String) getAttribute("connectionName");
    }

    @Override
    public String getRemoteContainerId()
    {
        return (String) getAttribute("remoteContainerId");
    }

    @Override
    public String getUsername()
    {
        return (String) getAttribute("username");
    }

    @Override
    public boolean includes(ILoggingEvent event)
    {
        Map<String, String> mdc = event.getMDCPropertyMap();
        // Every condition must hold. A missing MDC key is compared as the empty string, so the
        // expression ".*" matches events that lack it, while "guest" does not. String.matches
        // tests the whole value, so the expression "gu" does not match "guest".
        return LogBackLogInclusionRule.matches(getLoggerName(), getLevel(), event)
               && mdc.getOrDefault("username", "").matches(getUsername())
               && mdc.getOrDefault("connectionName", "").matches(getConnectionName())
               && mdc.getOrDefault("remoteContainerId", "").matches(getRemoteContainerId());
    }
}
