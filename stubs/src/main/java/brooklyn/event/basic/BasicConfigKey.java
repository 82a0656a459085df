// Stand-in for the brooklyn management platform (not available here): only what 001_monterey calls.
package brooklyn.event.basic;

import brooklyn.config.ConfigKey;

import com.google.common.base.Objects;

public class BasicConfigKey<T> implements ConfigKey<T> {
    private final Class<T> type;
    private final String name;
    private final String description;
    private final T defaultValue;
    private final boolean hasDefault;

    @SuppressWarnings("unchecked")
    public BasicConfigKey(Class<? super T> type, String name) {
        this(type, name, name);
    }

    @SuppressWarnings("unchecked")
    public BasicConfigKey(Class<? super T> type, String name, String description) {
        this.type = (Class<T>) type;
        this.name = name;
        this.description = description;
        this.defaultValue = null;
        this.hasDefault = false;
    }

    @SuppressWarnings("unchecked")
    public BasicConfigKey(Class<? super T> type, String name, String description, T defaultValue) {
        this.type = (Class<T>) type;
        this.name = name;
        this.description = description;
        this.defaultValue = defaultValue;
        this.hasDefault = true;
    }

    @Override public String getName() { return name; }
    @Override public Class<T> getType() { return type; }
    @Override public String getTypeName() { return type.getName(); }
    @Override public String getDescription() { return description; }
    @Override public T getDefaultValue() { return defaultValue; }
    @Override public boolean hasDefaultValue() { return hasDefault; }

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof ConfigKey)) return false;
        return name.equals(((ConfigKey<?>) other).getName());
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(name);
    }

    @Override
    public String toString() {
        return "ConfigKey: "+name+" ("+getTypeName()+")";
    }
}
