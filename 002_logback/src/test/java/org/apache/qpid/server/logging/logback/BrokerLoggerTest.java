/*
 * Exercises each kind of broker logger, each built through its factory under one broker. A test
 * attaches a name-and-level rule for a test.<name> logger, logs through slf4j, and then checks
 * where the event lands: a file, the in-memory record list, System.out, a UDP syslog packet or a
 * serialized event on a TCP socket. Further tests cover the name pattern and minimum level,
 * MDC-based user and connection rules, context variables, statistics counts, and access control
 * that refuses calls before they run.
 */
package org.apache.qpid.server.logging.logback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.ObjectInputStream;
import java.io.PrintStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipInputStream;

import ch.qos.logback.classic.spi.ILoggingEvent;
import org.junit.Test;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;

import org.apache.qpid.server.model.Broker;
import org.apache.qpid.server.model.VirtualHostLogger;

public class BrokerLoggerTest
{
    private final Broker<?> _broker = new Broker<>(Collections.singletonMap("name", "broker"));

    /**
     * nameValues must alternate attribute name and value; an odd count makes the loop read past
     * the end of the array.
     */
    private static Map<String, Object> attributes(String name, Object... nameValues)
    {
        Map<String, Object> attributes = new HashMap<>();
        attributes.put("name", name);
        for (int i = 0; i < nameValues.length; i += 2)
        {
            attributes.put((String) nameValues[i], nameValues[i + 1]);
        }
        return attributes;
    }

    /** The logger only takes events of loggers named test.<name>. */
    private static Logger ruled(AbstractBrokerLogger<?> brokerLogger, String name)
    {
        // Creates the rule through its factory with the broker logger as its parent; the returned
        // rule is not kept.
        new BrokerNameAndLevelLogInclusionRuleImplFactory().create(attributes("rule", "loggerName", "test." + name), brokerLogger);
        return LoggerFactory.getLogger("test." + name);
    }

    @Test
    public void fileLoggerWritesAndServesItsFile() throws Exception
    {
        // The temp file's full path becomes the logger's fileName, but getFile is asked for it by
        // its bare name.
        File file = File.createTempFile("broker", ".log");
        BrokerFileLoggerImpl logger = new BrokerFileLoggerImplFactory().create(attributes("file", "fileName", file.getPath()), _broker);
        ruled(logger, "file").info("written to file");

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        logger.getFile(file.getName()).write(out);
        // The written line has the level padded to five characters, then the thread name, before
        // the logger name.
        assertTrue(out.toString().contains("INFO  [main] test.file - written to file"));
        // An unknown file name gives null rather than an empty download.
        assertNull(logger.getFile("other.log"));

        out.reset();
        logger.getAllFiles().write(out);
        // getAllFiles returns a zip whose first entry is the log file under its bare name.
        ZipInputStream zip = new ZipInputStream(new java.io.ByteArrayInputStream(out.toByteArray()));
        assertEquals(file.getName(), zip.getNextEntry().getName());
        assertTrue(new String(zip.readAllBytes(), StandardCharsets.UTF_8).contains("written to file"));

        out.reset();
        logger.getFiles(Collections.singleton("other.log")).write(out);
        // Asking only for unknown names still yields a readable zip, just one with no entries.
        assertNull(new ZipInputStream(new java.io.ByteArrayInputStream(out.toByteArray())).getNextEntry());
    }

    @Test
    public void memoryLoggerReturnsTheLastEntriesAfterAnId()
    {
        // maxRecords 2 keeps only the two newest records.
        BrokerMemoryLoggerImpl logger = new BrokerMemoryLoggerImplFactory().create(attributes("memory", "maxRecords", 2), _broker);
        Logger log = ruled(logger, "memory");
        log.info("one");
        log.info("two");
        log.info("three");
        // Ids count from 1. After "three" arrives, record 1 has been dropped, so asking for ids
        // above 0 gives records 2 and 3.
        assertEquals("[2 INFO test.memory - two, 3 INFO test.memory - three]", logger.getLogEntries(0).toString());
        // getLogEntries(2) returns just record 3: only ids above the one given come back.
        assertEquals("[3 INFO test.memory - three]", logger.getLogEntries(2).toString());
    }

    @Test
    public void consoleLoggerWritesToTheConsole()
    {
        PrintStream console = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // System.out is swapped for a buffer before the logger exists, and the finally block
        // restores it even if the call throws.
        System.setOut(new PrintStream(out, true));
        try
        {
            ruled(new BrokerConsoleLoggerImplFactory().create(attributes("console"), _broker), "console").warn("on the console");
        }
        finally
        {
            System.setOut(console);
        }
        assertTrue(out.toString().contains("WARN  [main] test.console - on the console"));
    }

    @Test
    public void syslogLoggerSendsToTheSyslogPort() throws Exception
    {
        try (DatagramSocket syslog = new DatagramSocket())
        {
            // Bounds the wait in receive to 5 s, so a lost packet fails the test instead of
            // hanging it.
            syslog.setSoTimeout(5000);
            BrokerSyslogLoggerImpl logger = new BrokerSyslogLoggerImplFactory().create(attributes("syslog", "syslogHost", "localhost", "port", syslog.getLocalPort()), _broker);
            ruled(logger, "syslog").error("to syslog");
            DatagramPacket packet = new DatagramPacket(new byte[1024], 1024);
            syslog.receive(packet);
            String message = new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8);
            // 11 is the syslog priority for severity 3 (error) plus 8 times facility 1. The packet
            // must also end with the logger name and the message.
            assertTrue(message, message.startsWith("<11>") && message.endsWith("test.syslog - to syslog"));
        }
    }

    @Test
    public void socketLoggerSendsEventsToAReceiver() throws Exception
    {
        try (ServerSocket receiver = new ServerSocket(0))
        {
            receiver.setSoTimeout(10000);
            BrokerLogbackSocketLoggerImpl logger = new BrokerLogbackSocketLoggerImplFactory().create(attributes("socket", "remoteHost", "localhost", "port", receiver.getLocalPort()), _broker);
            ruled(logger, "socket").info("over the socket");
            try (Socket socket = receiver.accept(); ObjectInputStream in = new ObjectInputStream(socket.getInputStream()))
            {
                ILoggingEvent event = (ILoggingEvent) in.readObject();
                assertEquals("test.socket", event.getLoggerName());
                assertEquals("over the socket", event.getFormattedMessage());
            }
        }
    }

    @Test
    public void nameAndLevelRuleMatchesNamePatternAndMinimumLevel()
    {
        BrokerMemoryLoggerImpl logger = new BrokerMemoryLoggerImplFactory().create(attributes("levels"), _broker);
        // The pattern becomes a quoted regex in which only * is opened up to .*, so "test.level."
        // must appear literally. WARN sets the minimum level.
        new BrokerNameAndLevelLogInclusionRuleImplFactory().create(attributes("rule", "loggerName", "test.level.*", "level", "WARN"), logger);
        LoggerFactory.getLogger("test.level.a").info("too low");
        LoggerFactory.getLogger("test.level.a").warn("kept");
        // The dot is matched literally, so test.levelXa does not match even though its level
        // passes.
        LoggerFactory.getLogger("test.levelXa").error("other name");
        LoggerFactory.getLogger("test.level.b").error("kept too");
        // Dropped events get no id, so the two kept ones are numbered 1 and 2.
        assertEquals("[1 WARN test.level.a - kept, 2 ERROR test.level.b - kept too]", logger.getLogEntries(0).toString());
    }

    @Test
    public void userOrConnectionRulesMatchTheEventsUserAndConnection()
    {
        BrokerMemoryLoggerImpl logger = new BrokerMemoryLoggerImplFactory().create(attributes("users"), _broker);
        // The rule keeps only events whose MDC username matches gu.* and whose connectionName
        // matches [0-9]+.
        new BrokerUserOrConnectionLogInclusionRuleImplFactory().create(attributes("rule", "loggerName", "test.user", "username", "gu.*", "connectionName", "[0-9]+"), logger);
        Logger log = LoggerFactory.getLogger("test.user");
        MDC.put("username", "guest");
        // No connectionName is in the MDC yet, so this event is dropped even though the user
        // matches.
        log.info("no connection");
        MDC.put("connectionName", "42");
        log.info("guest on 42");
        MDC.put("username", "admin");
        log.info("admin on 42");
        MDC.clear();
        assertEquals("[1 INFO test.user - guest on 42]", logger.getLogEntries(0).toString());

        VirtualHostLogger<?> virtualHostLogger = new VirtualHostLogger<>(attributes("vhost"), _broker);
        // A virtual-host rule with only remoteContainerId set. includes is called directly on the
        // events built below, so no logger is involved.
        LogBackLogInclusionRule rule = new VirtualHostUserOrConnectionLogInclusionRuleImplFactory().create(attributes("rule", "remoteContainerId", "c1"), virtualHostLogger);
        MDC.put("remoteContainerId", "c1");
        assertTrue(rule.includes(event("kept")));
        MDC.put("remoteContainerId", "c2");
        assertFalse(rule.includes(event("dropped")));
        MDC.clear();
    }

    private static ILoggingEvent event(String message)
    {
        ch.qos.logback.classic.Logger logger = (ch.qos.logback.classic.Logger) LoggerFactory.getLogger("test.vhost");
        return new ch.qos.logback.classic.spi.LoggingEvent("test", logger, ch.qos.logback.classic.Level.INFO, message, null, null);
    }

    @Test
    public void contextVariablesAreSetAndRemovedOnTheConfigThread()
    {
        BrokerMemoryLoggerImpl logger = new BrokerMemoryLoggerImplFactory().create(attributes("context"), _broker);
        // setContextVariable returns the value it replaced, or null for a new name.
        // removeContextVariable returns the value it removed, or null once the name is gone.
        assertNull(logger.setContextVariable("a", "1"));
        assertEquals("1", logger.setContextVariable("a", "2"));
        assertEquals("2", logger.removeContextVariable("a"));
        assertNull(logger.removeContextVariable("a"));
    }

    @Test
    public void resetStatisticsZeroesTheCounts()
    {
        BrokerMemoryLoggerImpl logger = new BrokerMemoryLoggerImplFactory().create(attributes("statistics"), _broker);
        Logger log = ruled(logger, "statistics");
        log.error("e");
        log.warn("w");
        log.warn("w");
        // Asking for errorCount by name gives the one error. Passing null still yields warnCount,
        // which counts both warnings.
        assertEquals(1L, logger.getStatistics(Collections.singletonList("errorCount")).get("errorCount"));
        assertEquals(2L, logger.getStatistics(null).get("warnCount"));
        logger.resetStatistics();
        assertEquals(0L, logger.getStatistics(null).get("warnCount"));
    }

    @Test
    public void deniedAccessStopsTheCallBeforeItRuns()
    {
        BrokerMemoryLoggerImpl logger = new BrokerMemoryLoggerImplFactory().create(attributes("denied"), _broker);
        ruled(logger, "denied").warn("w");
        // Access control refuses the resetStatistics invocation and any call whose lastLogId
        // argument is 0, and allows everything else.
        _broker.setAccessControl((object, operation, arguments) -> !operation.toString().equals("INVOKE_METHOD(resetStatistics)")
                                                                   && !Long.valueOf(0).equals(arguments.get("lastLogId")));
        try
        {
            logger.resetStatistics();
            fail("reset was allowed");
        }
        catch (SecurityException e)
        {
            // The warning counted before the denied reset is still there, so the check ran before
            // any reset.
            assertEquals(1L, logger.getStatistics(null).get("warnCount"));
        }
        try
        {
            logger.getLogEntries(0);
            fail("entries were returned");
        }
        catch (SecurityException e)
        {
            // -1 passes the check, and the single warning has id 1, which is above -1.
            assertEquals(1, logger.getLogEntries(-1).size());
        }
    }
}
