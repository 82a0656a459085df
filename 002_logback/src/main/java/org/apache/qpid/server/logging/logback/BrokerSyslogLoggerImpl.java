/*
 * Reads syslogHost and port, defaulting to localhost and 514, and attaches a SyslogAppender. It
 * uses no encoder, because the suffix pattern formats the text that follows the syslog header.
 */
package org.apache.qpid.server.logging.logback;

import java.util.Map;

import ch.qos.logback.classic.net.SyslogAppender;

import org.apache.qpid.server.model.Broker;

/**
 * Sends the broker's events over UDP to the syslog at syslogHost:port.
 */
public class BrokerSyslogLoggerImpl extends AbstractBrokerLogger<BrokerSyslogLoggerImpl>
{
    BrokerSyslogLoggerImpl(Map<String, Object> attributes, Broker<?> broker)
    {
        super(attributes, broker);
        SyslogAppender appender = new SyslogAppender();
        appender.setSyslogHost(getAttribute("syslogHost", "localhost"));
        appender.setPort(Integer.parseInt(getAttribute("port", 514)));
        // Every event is sent with the USER facility, whatever its logger.
        appender.setFacility("USER");
        appender.setSuffixPattern("[%thread] %logger - %msg");
        attach(appender);
    }
}
