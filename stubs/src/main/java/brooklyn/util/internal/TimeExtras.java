// Stand-in for the brooklyn management platform (not available here): only what 001_monterey calls.
package brooklyn.util.internal;

import groovy.time.TimeDuration;

import java.util.concurrent.TimeUnit;

/**
 * Groovy extension: lets Groovy callers write durations as {@code 500*TimeUnit.MILLISECONDS}.
 */
public class TimeExtras {
    public static TimeDuration multiply(Number self, TimeUnit unit) {
        return new TimeDuration(0, 0, 0, (int) unit.toMillis(self.longValue()));
    }
}
