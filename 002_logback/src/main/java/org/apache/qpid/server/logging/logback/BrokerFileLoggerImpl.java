/*
 * The constructor resolves the file path and attaches a FileAppender writing to it. getFile and
 * getFiles return Content callbacks that read the file only when they are written to an output
 * stream, so each read shows the file as it is at that moment.
 */
package org.apache.qpid.server.logging.logback;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.FileAppender;

import org.apache.qpid.server.model.Broker;
import org.apache.qpid.server.model.Content;

/**
 * Writes the broker's events to the file fileName and serves it: as itself, or zipped.
 */
public class BrokerFileLoggerImpl extends AbstractBrokerLogger<BrokerFileLoggerImpl>
{
    private final File _file;

    BrokerFileLoggerImpl(Map<String, Object> attributes, Broker<?> broker)
    {
        super(attributes, broker);
        // For example, a logger named "file" with no fileName writes "file.log", relative to the
        // working directory.
        _file = new File(getAttribute("fileName", getName() + ".log"));
        FileAppender<ILoggingEvent> appender = new FileAppender<>();
        appender.setFile(_file.getPath());
        appender.setEncoder(createEncoder());
        attach(appender);
    }

    public Content getFile(String fileName)
    {
        // Matches on the bare file name, not the path; any other name gives null rather than an
        // empty Content.
        return _file.getName().equals(fileName) ? out -> Files.copy(_file.toPath(), out) : null;
    }

    public Content getFiles(Set<String> fileName)
    {
        return out ->
        {
            // The stream is finished, not closed, so the zip's trailing directory is written while
            // the caller's stream stays open.
            ZipOutputStream zip = new ZipOutputStream(out);
            // If the set does not hold the file's name, the result is a valid zip with no entries.
            if (fileName.contains(_file.getName()))
            {
                zip.putNextEntry(new ZipEntry(_file.getName()));
                Files.copy(_file.toPath(), zip);
                zip.closeEntry();
            }
            zip.finish();
        };
    }

    public Content getAllFiles()
    {
        return getFiles(Collections.singleton(_file.getName()));
    }
}
