/*
 * Each accepted event is stored under the lock on _records with the next id, and getLogEntries
 * lets a reader poll for only the records newer than the last id it has seen.
 */
package org.apache.qpid.server.logging.logback;

import java.util.ArrayDeque;
import java.util.Collection;
import java.util.Deque;
import java.util.Map;
import java.util.stream.Collectors;

import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.AppenderBase;

import org.apache.qpid.server.model.Broker;

/**
 * Keeps the last maxRecords of the broker's events in memory.
 */
public class BrokerMemoryLoggerImpl extends AbstractBrokerLogger<BrokerMemoryLoggerImpl>
{
    private final Deque<LogRecord> _records = new ArrayDeque<>();
    /**
     * Guarded by the lock on _records; it starts at 0, so the first id is 1 and ids keep rising
     * after old records are dropped.
     */
    private long _lastLogId;

    BrokerMemoryLoggerImpl(Map<String, Object> attributes, Broker<?> broker)
    {
        super(attributes, broker);
        // Read once at construction, so a later change to maxRecords has no effect on this logger.
        int maxRecords = Integer.parseInt(getAttribute("maxRecords", 4096));
        attach(new AppenderBase<ILoggingEvent>()
        {
            @Override
            protected void append(ILoggingEvent event)
            {
                synchronized (_records)
                {
                    _records.add(new LogRecord(++_lastLogId, event));
                    // Each add exceeds the limit by at most one record, so one removal restores
                    // it; with maxRecords 2, the third record drops id 1 and leaves ids 2 and 3.
                    // With maxRecords 0, each record is dropped as soon as it is added.
                    if (_records.size() > maxRecords)
                    {
                        _records.removeFirst();
                    }
                }
            }
        });
    }

    public Collection<LogRecord> getLogEntries(long lastLogId)
    {
        synchronized (_records)
        {
            // Copies into a new list inside the lock, so the caller can iterate without holding
            // it; lastLogId 2 over ids 2 and 3 returns only id 3.
            return _records.stream().filter(record -> record.getId() > lastLogId).collect(Collectors.toList());
        }
    }
}
