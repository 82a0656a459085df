// Stand-in for the brooklyn management platform (not available here): only what 001_monterey calls.
package brooklyn.event.basic;

/** An attribute sensor whose initial value comes from the config key of the same name. */
public class BasicAttributeSensorAndConfigKey<T> extends BasicAttributeSensor<T> {
    private final BasicConfigKey<T> configKey;

    public BasicAttributeSensorAndConfigKey(Class<? super T> type, String name) {
        this(type, name, name);
    }

    public BasicAttributeSensorAndConfigKey(Class<? super T> type, String name, String description) {
        super(type, name, description);
        configKey = new BasicConfigKey<T>(type, name, description);
    }

    public BasicAttributeSensorAndConfigKey(Class<? super T> type, String name, String description, T defaultValue) {
        super(type, name, description);
        configKey = new BasicConfigKey<T>(type, name, description, defaultValue);
    }

    public BasicConfigKey<T> getConfigKey() {
        return configKey;
    }
}
