// Stand-in for the brooklyn management platform (not available here): only what 001_monterey calls.
package brooklyn.event.basic;

import brooklyn.entity.Entity;
import brooklyn.event.Sensor;
import brooklyn.event.SensorEvent;

public class BasicSensorEvent<T> implements SensorEvent<T> {
    private final Sensor<T> sensor;
    private final Entity source;
    private final T value;
    private final long timestamp;

    public BasicSensorEvent(Sensor<T> sensor, Entity source, T value) {
        this(sensor, source, value, System.currentTimeMillis());
    }

    public BasicSensorEvent(Sensor<T> sensor, Entity source, T value, long timestamp) {
        this.sensor = sensor;
        this.source = source;
        this.value = value;
        this.timestamp = timestamp;
    }

    @Override public Sensor<T> getSensor() { return sensor; }
    @Override public Entity getSource() { return source; }
    @Override public T getValue() { return value; }
    @Override public long getTimestamp() { return timestamp; }

    @Override
    public String toString() {
        return "SensorEvent("+source+"."+sensor.getName()+"="+value+" @ "+timestamp+")";
    }
}
