// Stand-in for the broker host: the levels a log inclusion rule can name.
package org.apache.qpid.server.logging;

import java.util.Arrays;
import java.util.Collection;
import java.util.stream.Collectors;

public enum LogLevel
{
    ALL, TRACE, DEBUG, INFO, WARN, ERROR, OFF;

    public static Collection<String> validValues()
    {
        return Arrays.stream(values()).map(Enum::name).collect(Collectors.toList());
    }
}
