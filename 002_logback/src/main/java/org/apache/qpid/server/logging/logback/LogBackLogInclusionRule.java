package org.apache.qpid.server.logging.logback;

import java.util.regex.Pattern;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.spi.ILoggingEvent;

import org.apache.qpid.server.logging.LogLevel;

/**
 * A rule that a logback broker logger asks whether an event is let through.
 */
public interface LogBackLogInclusionRule
{
    boolean includes(ILoggingEvent event);

    /**
     * ROOT matches every logger; otherwise * in the name matches any run of characters.
     */
    static boolean matches(String loggerName, LogLevel level, ILoggingEvent event)
    {
        boolean nameMatches = "ROOT".equals(loggerName)
                || Pattern.matches(Pattern.quote(loggerName).replace("*", "\\E.*\\Q"), event.getLoggerName());
        return nameMatches && event.getLevel().isGreaterOrEqual(Level.toLevel(level.name()));
    }
}
