// Stand-in for the brooklyn management platform (not available here): only what 001_monterey calls.
package brooklyn.event.basic;

import java.util.List;

import brooklyn.event.Sensor;

import com.google.common.base.Objects;
import com.google.common.base.Splitter;
import com.google.common.collect.ImmutableList;

public class BasicSensor<T> implements Sensor<T> {
    private final Class<T> type;
    private final String name;
    private final String description;
    private final List<String> nameParts;

    @SuppressWarnings("unchecked")
    public BasicSensor(Class<? super T> type, String name) {
        this(type, name, name);
    }

    @SuppressWarnings("unchecked")
    public BasicSensor(Class<? super T> type, String name, String description) {
        this.type = (Class<T>) type;
        this.name = name;
        this.description = description;
        this.nameParts = ImmutableList.copyOf(Splitter.on('.').split(name));
    }

    @Override public Class<T> getType() { return type; }
    @Override public String getTypeName() { return type.getName(); }
    @Override public String getName() { return name; }
    @Override public List<String> getNameParts() { return nameParts; }
    @Override public String getDescription() { return description; }

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (other == null || other.getClass() != getClass()) return false;
        BasicSensor<?> o = (BasicSensor<?>) other;
        return name.equals(o.name) && Objects.equal(type, o.type);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(name, type);
    }

    @Override
    public String toString() {
        return "Sensor: "+name+" ("+getTypeName()+")";
    }
}
