// Stand-in for the brooklyn management platform (not available here): only what 001_monterey calls.
package brooklyn.entity.basic.lifecycle;

import brooklyn.location.Location;

/**
 * Installs, starts and stops the process of an entity at a location.
 */
public interface StartStopDriver {
    Location getLocation();

    /** Installs, customizes and launches the process. */
    void start();

    void stop();

    void restart();

    boolean isRunning();
}
