/*
 * Broker logger that writes the events its rules accept to the console, as text from the shared
 * pattern encoder.
 */
package org.apache.qpid.server.logging.logback;

import java.util.Map;

import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.ConsoleAppender;

import org.apache.qpid.server.model.Broker;

public class BrokerConsoleLoggerImpl extends AbstractBrokerLogger<BrokerConsoleLoggerImpl>
{
    BrokerConsoleLoggerImpl(Map<String, Object> attributes, Broker<?> broker)
    {
        super(attributes, broker);
        ConsoleAppender<ILoggingEvent> appender = new ConsoleAppender<>();
        // The encoder is set before attach, because attach starts the appender.
        appender.setEncoder(createEncoder());
        attach(appender);
    }
}
