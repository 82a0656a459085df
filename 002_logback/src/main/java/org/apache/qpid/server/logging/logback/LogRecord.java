/*
 * Holds one logging event as plain values together with the id its creator gives it, and prints
 * itself in the form the memory logger's entry lists show.
 */
package org.apache.qpid.server.logging.logback;

import ch.qos.logback.classic.spi.ILoggingEvent;

/**
 * One event kept by the memory logger, numbered in the order it came.
 */
public final class LogRecord
{
    private final long _id;
    private final long _timestamp;
    private final String _level;
    private final String _logger;
    private final String _message;

    /**
     * The level and the formatted message are read once, as text, so the record keeps strings and
     * no reference to the event.
     */
    LogRecord(long id, ILoggingEvent event)
    {
        _id = id;
        _timestamp = event.getTimeStamp();
        _level = event.getLevel().toString();
        _logger = event.getLoggerName();
        _message = event.getFormattedMessage();
    }

    public long getId()
    {
        return _id;
    }

    public long getTimestamp()
    {
        return _timestamp;
    }

    public String getLevel()
    {
        return _level;
    }

    public String getLogger()
    {
        return _logger;
    }

    public String getMessage()
    {
        return _message;
    }

    @Override
    public String toString()
    {
        // Gives for example "3 INFO test.memory - three", which is the form the tests compare
        // against.
        return _id + " " + _level + " " + _logger + " - " + _message;
    }
}
