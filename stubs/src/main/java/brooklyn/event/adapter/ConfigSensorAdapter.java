// Stand-in for the brooklyn management platform (not available here): only what 001_monterey calls.
package brooklyn.event.adapter;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import brooklyn.event.basic.BasicAttributeSensorAndConfigKey;

/**
 * When activated, sets each attribute of the entity that is also a config key
 * (a BasicAttributeSensorAndConfigKey constant of the entity's class or interfaces)
 * to the entity's config value for it, where that value is not null and the attribute has no value yet.
 */
public class ConfigSensorAdapter extends AbstractSensorAdapter {

    @Override
    public void activateAdapter() {
        super.activateAdapter();
        for (Field field : entity.getClass().getFields()) {
            if (!Modifier.isStatic(field.getModifiers())) continue;
            if (!BasicAttributeSensorAndConfigKey.class.isAssignableFrom(field.getType())) continue;
            try {
                apply((BasicAttributeSensorAndConfigKey<?>) field.get(null));
            } catch (IllegalAccessException e) {
                throw new IllegalStateException("Cannot read " + field, e);
            }
        }
    }

    private <T> void apply(BasicAttributeSensorAndConfigKey<T> key) {
        if (key == null) return;
        T value = entity.getConfig(key.getConfigKey());
        if (value != null && entity.getAttribute(key) == null) entity.setAttribute(key, value);
    }
}
