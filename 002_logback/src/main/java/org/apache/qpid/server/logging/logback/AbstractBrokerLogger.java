/*
 * Each subclass builds a logback appender in its constructor, gives it createEncoder's shared
 * pattern where it formats text, and passes it to attach. attach binds the appender to the logger
 * context, names it after this configured object, adds the rule-checking filter and starts it.
 * Because the filter reads the rule children at each event, rules created after the logger apply
 * from the next event on.
 */
package org.apache.qpid.server.logging.logback;

import java.util.Map;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.encoder.PatternLayoutEncoder;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.Appender;
import ch.qos.logback.core.filter.Filter;
import ch.qos.logback.core.spi.FilterReply;
import org.slf4j.LoggerFactory;

import org.apache.qpid.server.model.AbstractConfiguredObject;
import org.apache.qpid.server.model.Broker;
import org.apache.qpid.server.model.BrokerLogger;

/**
 * A broker logger on logback: its appender, added to the root logger, takes the events that one of
 * its inclusion rules lets through, and counts the errors and warnings among them.
 */
public abstract class AbstractBrokerLogger<X> extends AbstractConfiguredObject<X> implements BrokerLogger<X>
{
    /**
     * Date, level padded to five characters, thread, logger name, message and a line break.
     */
    private static final String PATTERN = "%d %-5level [%thread] %logger - %msg%n";

    protected AbstractBrokerLogger(Map<String, Object> attributes, Broker<?> broker)
    {
        super(attributes, broker);
    }

    /**
     * Returns the attribute as text, or the default's text when the attribute is null; for example
     * an unset port with default 4560 gives "4560", which callers parse back with
     * Integer.parseInt.
     */
    protected String getAttribute(String name, Object defaultValue)
    {
        Object value = getAttribute(name);
        return String.valueOf(value == null ? defaultValue : value);
    }

    protected static LoggerContext getLoggerContext()
    {
        // The cast holds only when slf4j is bound to logback classic; otherwise it throws
        // ClassCastException.
        return (LoggerContext) LoggerFactory.getILoggerFactory();
    }

    protected PatternLayoutEncoder createEncoder()
    {
        PatternLayoutEncoder encoder = new PatternLayoutEncoder();
        encoder.setContext(getLoggerContext());
        encoder.setPattern(PATTERN);
        // Logback components must be started before use; an unstarted encoder would not format
        // events.
        encoder.start();
        return encoder;
    }

    protected void attach(Appender<ILoggingEvent> appender)
    {
        appender.setContext(getLoggerContext());
        appender.setName(getName());
        appender.addFilter(new Filter<ILoggingEvent>()
        {
            @Override
            public FilterReply decide(ILoggingEvent event)
            {
                // noneMatch is true on an empty stream, so a logger with no inclusion rule denies
                // every event.
                if (getChildren(LogBackLogInclusionRule.class).stream().noneMatch(rule -> rule.includes(event)))
                {
                    return FilterReply.DENY;
                }
                // Only events that passed a rule are counted, so errorCount and warnCount reflect
                // what this logger accepted.
                if (event.getLevel() == Level.ERROR)
                {
                    incrementStatistic("errorCount");
                }
                else if (event.getLevel() == Level.WARN)
                {
                    incrementStatistic("warnCount");
                }
                // NEUTRAL rather than ACCEPT leaves the decision to any further filters on the
                // appender.
                return FilterReply.NEUTRAL;
            }
        });
        appender.start();
        // The appender is started before it joins the root logger, so the root logger never hands
        // events to an unstarted appender.
        getLoggerContext().getLogger(Logger.ROOT_LOGGER_NAME).addAppender(appender);
    }
}
