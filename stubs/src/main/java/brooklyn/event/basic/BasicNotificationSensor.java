// Stand-in for the brooklyn management platform (not available here): only what 001_monterey calls.
package brooklyn.event.basic;

public class BasicNotificationSensor<T> extends BasicSensor<T> {
    public BasicNotificationSensor(Class<? super T> type, String name) {
        super(type, name);
    }

    public BasicNotificationSensor(Class<? super T> type, String name, String description) {
        super(type, name, description);
    }
}
