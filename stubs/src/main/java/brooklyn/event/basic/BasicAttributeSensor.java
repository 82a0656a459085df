// Stand-in for the brooklyn management platform (not available here): only what 001_monterey calls.
package brooklyn.event.basic;

import brooklyn.event.AttributeSensor;

public class BasicAttributeSensor<T> extends BasicSensor<T> implements AttributeSensor<T> {
    public BasicAttributeSensor(Class<? super T> type, String name) {
        super(type, name);
    }

    public BasicAttributeSensor(Class<? super T> type, String name, String description) {
        super(type, name, description);
    }
}
