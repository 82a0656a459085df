// Stand-in for the brooklyn management platform (not available here): only what 001_monterey calls.
package brooklyn.entity.basic;

import brooklyn.config.ConfigKey;
import brooklyn.entity.Entity;
import brooklyn.event.AttributeSensor;
import brooklyn.event.Sensor;
import brooklyn.event.SensorEventListener;
import brooklyn.event.basic.BasicAttributeSensorAndConfigKey;
import brooklyn.management.ManagementContext;

public interface EntityLocal extends Entity {
    <T> T setAttribute(AttributeSensor<T> sensor, T value);
    <T> T setConfig(ConfigKey<T> key, T value);
    <T> T setConfig(BasicAttributeSensorAndConfigKey<T> key, T value);
    <T> void emit(Sensor<T> sensor, T value);
    <T> ManagementContext.SubscriptionHandle subscribe(Entity producer, Sensor<T> sensor, SensorEventListener<? super T> listener);
    boolean unsubscribe(ManagementContext.SubscriptionHandle handle);
    ManagementContext getManagementContext();
}
