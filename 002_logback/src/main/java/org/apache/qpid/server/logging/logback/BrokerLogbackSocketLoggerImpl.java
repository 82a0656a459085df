/*
 * Reads remoteHost and port, defaulting to localhost and 4560, and attaches a SocketAppender
 * without an encoder, since the appender sends the events over the socket as serialized objects.
 */
package org.apache.qpid.server.logging.logback;

import java.util.Map;

import ch.qos.logback.classic.net.SocketAppender;

import org.apache.qpid.server.model.Broker;

/**
 * Sends the broker's events to the logback socket receiver at remoteHost:port.
 */
public class BrokerLogbackSocketLoggerImpl extends AbstractBrokerLogger<BrokerLogbackSocketLoggerImpl>
{
    BrokerLogbackSocketLoggerImpl(Map<String, Object> attributes, Broker<?> broker)
    {
        super(attributes, broker);
        SocketAppender appender = new SocketAppender();
        appender.setRemoteHost(getAttribute("remoteHost", "localhost"));
        // A non-numeric port makes the constructor throw NumberFormatException.
        appender.setPort(Integer.parseInt(getAttribute("port", 4560)));
        attach(appender);
    }
}
