/*
 * Order matters: the loggers are created and attached to the root logger before any rule exists,
 * and a logger without rules denies every event. Only the file logger gets a name-and-level rule
 * and only the memory logger gets a username rule, so the console, syslog and socket loggers drop
 * everything. The two log calls then reach only the loggers whose rules match them, and the output
 * shows the file contents, the memory records and the file logger's counters.
 */
package org.apache.qpid.server.logging.logback;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.LoggerFactory;
import org.slf4j.MDC;

import org.apache.qpid.server.model.Broker;

/**
 * Does the broker host's part: creates a stand-in broker, each logger and rule through its
 * factory, logs a few events and prints what the file and memory loggers hold.
 */
public class BrokerLoggingExample
{
    public static void main(String[] args) throws IOException
    {
        Broker<?> broker = new Broker<>(Collections.singletonMap("name", "broker"));
        // The fileName attribute is the full temp path, so the logger's file name equals
        // logFile.getName(), which getFile matches below.
        File logFile = File.createTempFile("broker", ".log");
        BrokerFileLoggerImpl fileLogger = new BrokerFileLoggerImplFactory().create(attributes("file", "fileName", logFile.getPath()), broker);
        BrokerMemoryLoggerImpl memoryLogger = new BrokerMemoryLoggerImplFactory().create(attributes("memory"), broker);
        new BrokerConsoleLoggerImplFactory().create(attributes("console"), broker);
        new BrokerSyslogLoggerImplFactory().create(attributes("syslog"), broker);
        new BrokerLogbackSocketLoggerImplFactory().create(attributes("socket"), broker);

        new BrokerNameAndLevelLogInclusionRuleImplFactory().create(attributes("all", "level", "INFO"), fileLogger);
        new BrokerUserOrConnectionLogInclusionRuleImplFactory().create(attributes("guest", "username", "guest"), memoryLogger);

        org.slf4j.Logger logger = LoggerFactory.getLogger("org.apache.qpid.server.example");
        logger.info("broker started");
        // The username is set only around the warn call, so only that event carries it in its MDC,
        // and removing it keeps later events on this thread free of it.
        MDC.put("username", "guest");
        logger.warn("guest connected");
        MDC.remove("username");

        ByteArrayOutputStream file = new ByteArrayOutputStream();
        // getFile returns null for a name that does not match, so this call relies on the name
        // matching.
        fileLogger.getFile(logFile.getName()).write(file);
        System.out.println("file logger's " + logFile.getName() + ":\n" + file);
        // Record ids start at 1, so asking for ids above 0 returns every record still held.
        System.out.println("memory logger's entries: " + memoryLogger.getLogEntries(0));
        // errorCount and warnCount are the statistics that the appender filter increments.
        System.out.println("file logger's statistics: " + fileLogger.getStatistics(null));
    }

    /**
     * Takes name/value pairs after the name; an odd count of varargs throws
     * ArrayIndexOutOfBoundsException. All values are stored as strings, such as level "INFO".
     */
    private static Map<String, Object> attributes(String name, String... nameValues)
    {
        Map<String, Object> attributes = new HashMap<>();
        attributes.put("name", name);
        for (int i = 0; i < nameValues.length; i += 2)
        {
            attributes.put(nameValues[i], nameValues[i + 1]);
        }
        return attributes;
    }
}
