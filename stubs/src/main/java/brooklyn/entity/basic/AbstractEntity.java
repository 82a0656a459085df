// Stand-in for the brooklyn management platform (not available here): only what 001_monterey calls.
package brooklyn.entity.basic;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import brooklyn.config.ConfigKey;
import brooklyn.enricher.basic.AbstractEnricher;
import brooklyn.entity.Entity;
import brooklyn.event.AttributeSensor;
import brooklyn.event.Sensor;
import brooklyn.event.SensorEventListener;
import brooklyn.event.basic.BasicAttributeSensorAndConfigKey;
import brooklyn.event.basic.BasicSensorEvent;
import brooklyn.location.Location;
import brooklyn.management.ManagementContext;
import brooklyn.util.flags.SetFromFlag;

import com.google.common.base.Joiner;

/**
 * Base of all entities. The constructor takes flags: "displayName", "managementContext" (else the
 * owner's, else the shared default), and one for each field or static config key annotated with
 * {@link SetFromFlag}; the entity is managed by its management context from construction on.
 */
public abstract class AbstractEntity implements EntityLocal {
    protected static final Logger LOG = LoggerFactory.getLogger(AbstractEntity.class);

    private final String id = UUID.randomUUID().toString().replace("-", "").substring(0, 12);
    private volatile String displayName;
    private volatile Entity owner;
    private final ManagementContext managementContext;
    private final Collection<Entity> ownedChildren = new CopyOnWriteArrayList<Entity>();
    private final Collection<Location> locations = new CopyOnWriteArrayList<Location>();
    private final Map<String, Object> attributes = Collections.synchronizedMap(new LinkedHashMap<String, Object>());
    private final Map<String, Object> config = Collections.synchronizedMap(new LinkedHashMap<String, Object>());
    private final List<AbstractEnricher> enrichers = new CopyOnWriteArrayList<AbstractEnricher>();

    public AbstractEntity() {
        this(Collections.emptyMap(), null);
    }

    public AbstractEntity(Map flags) {
        this(flags, null);
    }

    public AbstractEntity(Entity owner) {
        this(Collections.emptyMap(), owner);
    }

    @SuppressWarnings("unchecked")
    public AbstractEntity(Map flags, Entity owner) {
        Map<Object, Object> f = (flags == null) ? new LinkedHashMap<Object, Object>() : new LinkedHashMap<Object, Object>(flags);
        if (owner == null && f.get("owner") instanceof Entity) owner = (Entity) f.get("owner");
        f.remove("owner");
        Object mc = f.remove("managementContext");
        if (mc instanceof ManagementContext) {
            managementContext = (ManagementContext) mc;
        } else if (owner instanceof EntityLocal && ((EntityLocal) owner).getManagementContext() != null) {
            managementContext = ((EntityLocal) owner).getManagementContext();
        } else {
            managementContext = ManagementContext.getDefault();
        }
        if (owner != null) {
            this.owner = owner;
            if (owner instanceof AbstractEntity) ((AbstractEntity) owner).addOwnedChild(this);
        }
        managementContext.manage(this);
        // flags are applied before configure, so that overrides of configure can read them
        applyFlags(f);
        configure(f);
    }

    /** Applies the flags (display name, fields and config keys annotated with SetFromFlag); may be overridden. */
    public Entity configure(Map flags) {
        applyFlags(flags);
        return this;
    }

    @SuppressWarnings({ "unchecked", "rawtypes" })
    private void applyFlags(Map<?, ?> flags) {
        if (flags == null) return;
        if (flags.containsKey("displayName")) displayName = String.valueOf(flags.get("displayName"));
        for (Class<?> c : typeHierarchy(getClass())) {
            for (Field field : c.getDeclaredFields()) {
                SetFromFlag annotation = field.getAnnotation(SetFromFlag.class);
                if (annotation == null) continue;
                String flagName = annotation.value().isEmpty() ? field.getName() : annotation.value();
                if (!flags.containsKey(flagName)) continue;
                Object value = flags.get(flagName);
                if (value == null && !annotation.nullable()) {
                    throw new IllegalArgumentException("Flag "+flagName+" must not be null, for "+this);
                }
                try {
                    field.setAccessible(true);
                    if (Modifier.isStatic(field.getModifiers())) {
                        Object key = field.get(null);
                        if (key instanceof ConfigKey) {
                            setConfig((ConfigKey) key, coerce(value, ((ConfigKey) key).getType()));
                        } else if (key instanceof BasicAttributeSensorAndConfigKey) {
                            setConfig((BasicAttributeSensorAndConfigKey) key, coerce(value, ((BasicAttributeSensorAndConfigKey) key).getType()));
                        }
                    } else {
                        Object newValue = coerce(value, field.getType());
                        Object oldValue = field.get(this);
                        if (annotation.immutable() && oldValue != null && !oldValue.equals(newValue)) {
                            throw new IllegalStateException("Flag "+flagName+" is immutable and already set to "+oldValue+", for "+this);
                        }
                        field.set(this, newValue);
                    }
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException("Cannot set flag "+flagName+" on "+this, e);
                }
            }
        }
    }

    private static List<Class<?>> typeHierarchy(Class<?> clazz) {
        Set<Class<?>> result = new LinkedHashSet<Class<?>>();
        for (Class<?> c = clazz; c != null && c != Object.class; c = c.getSuperclass()) {
            result.add(c);
            addInterfaces(c, result);
        }
        return new ArrayList<Class<?>>(result);
    }

    private static void addInterfaces(Class<?> c, Set<Class<?>> result) {
        for (Class<?> i : c.getInterfaces()) {
            if (result.add(i)) addInterfaces(i, result);
        }
    }

    /** Converts numbers between their boxed types, and strings to numbers and booleans, as the target type needs. */
    static Object coerce(Object value, Class<?> type) {
        if (value == null || type == null) return value;
        Class<?> t = boxed(type);
        if (t.isInstance(value)) return value;
        if (value instanceof Number) {
            Number n = (Number) value;
            if (t == Integer.class) return n.intValue();
            if (t == Long.class) return n.longValue();
            if (t == Double.class) return n.doubleValue();
            if (t == Float.class) return n.floatValue();
            if (t == Short.class) return n.shortValue();
            if (t == Byte.class) return n.byteValue();
        }
        if (value instanceof CharSequence) {
            String s = value.toString().trim();
            if (t == Integer.class) return Integer.valueOf(s);
            if (t == Long.class) return Long.valueOf(s);
            if (t == Double.class) return Double.valueOf(s);
            if (t == Boolean.class) return Boolean.valueOf(s);
            if (t == String.class) return s;
        }
        if (t == String.class) return value.toString();
        return value;
    }

    private static Class<?> boxed(Class<?> type) {
        if (!type.isPrimitive()) return type;
        if (type == int.class) return Integer.class;
        if (type == long.class) return Long.class;
        if (type == double.class) return Double.class;
        if (type == float.class) return Float.class;
        if (type == boolean.class) return Boolean.class;
        if (type == short.class) return Short.class;
        if (type == byte.class) return Byte.class;
        if (type == char.class) return Character.class;
        return type;
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public String getDisplayName() {
        String result = displayName;
        return (result != null) ? result : getClass().getSimpleName()+":"+id;
    }

    @Override
    public Entity getOwner() {
        return owner;
    }

    /** Detaches this entity from its owner. */
    public void clearOwner() {
        Entity oldOwner = owner;
        owner = null;
        if (oldOwner instanceof AbstractEntity) ((AbstractEntity) oldOwner).removeOwnedChild(this);
    }

    @Override
    public Collection<Entity> getOwnedChildren() {
        return Collections.unmodifiableCollection(ownedChildren);
    }

    public Entity addOwnedChild(Entity child) {
        if (!ownedChildren.contains(child)) ownedChildren.add(child);
        return child;
    }

    public boolean removeOwnedChild(Entity child) {
        return ownedChildren.remove(child);
    }

    @Override
    public ManagementContext getManagementContext() {
        return managementContext;
    }

    /** The entity's locations: a live, modifiable collection. */
    @Override
    public Collection<Location> getLocations() {
        return locations;
    }

    /** The first of the entity's locations; fails when it has none. */
    public Location firstLocation() {
        if (locations.isEmpty()) throw new IllegalStateException("No location for "+this);
        return locations.iterator().next();
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T> T getAttribute(AttributeSensor<T> sensor) {
        return (T) attributes.get(sensor.getName());
    }

    /** The attribute whose sensor name is these parts joined with dots. */
    public Object getAttribute(List<String> nameParts) {
        return getAttributeByNameParts(nameParts);
    }

    public Object getAttributeByNameParts(List<String> nameParts) {
        return attributes.get(Joiner.on('.').join(nameParts));
    }

    /**
     * Sets the attribute and publishes the change to subscribers; returns the previous value.
     * A number is converted to the sensor's number type (Groovy callers may pass an Integer for a Long sensor).
     */
    @SuppressWarnings("unchecked")
    @Override
    public <T> T setAttribute(AttributeSensor<T> sensor, T value) {
        if (value instanceof Number) value = (T) coerce(value, sensor.getType());
        T old = (T) attributes.put(sensor.getName(), value);
        managementContext.publish(new BasicSensorEvent<T>(sensor, this, value));
        return old;
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T> T getConfig(ConfigKey<T> key) {
        synchronized (config) {
            if (config.containsKey(key.getName())) return (T) config.get(key.getName());
        }
        Entity o = owner;
        if (o != null) return o.getConfig(key);
        return key.getDefaultValue();
    }

    @Override
    public <T> T getConfig(BasicAttributeSensorAndConfigKey<T> key) {
        return getConfig(key.getConfigKey());
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T> T setConfig(ConfigKey<T> key, T value) {
        return (T) config.put(key.getName(), value);
    }

    @Override
    public <T> T setConfig(BasicAttributeSensorAndConfigKey<T> key, T value) {
        return setConfig(key.getConfigKey(), value);
    }

    /** Publishes the value to subscribers without storing it (for notification sensors). */
    @Override
    public <T> void emit(Sensor<T> sensor, T value) {
        managementContext.publish(new BasicSensorEvent<T>(sensor, this, value));
    }

    /** Subscribes to the sensor on the producer, or on every entity when producer is null. */
    @Override
    public <T> ManagementContext.SubscriptionHandle subscribe(Entity producer, Sensor<T> sensor, SensorEventListener<? super T> listener) {
        return managementContext.subscribe(this, producer, sensor, listener);
    }

    @Override
    public boolean unsubscribe(ManagementContext.SubscriptionHandle handle) {
        return managementContext.unsubscribe(handle);
    }

    public void addEnricher(AbstractEnricher enricher) {
        enrichers.add(enricher);
        enricher.setEntity(this);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName()+"["+getDisplayName()+"]";
    }
}
