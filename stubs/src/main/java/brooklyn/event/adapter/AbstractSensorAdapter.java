// Stand-in for the brooklyn management platform (not available here): only what 001_monterey calls.
package brooklyn.event.adapter;

import brooklyn.entity.basic.EntityLocal;

/**
 * An adapter that feeds an entity's sensors from some source. It is given its entity when
 * registered with a SensorRegistry, and started and stopped by that registry.
 */
public abstract class AbstractSensorAdapter {
    protected volatile SensorRegistry registry;
    protected volatile EntityLocal entity;
    private volatile boolean activated;

    /** Called by SensorRegistry.register. */
    public void register(SensorRegistry registry) {
        if (this.registry != null && this.registry != registry) {
            throw new IllegalStateException(this + " is already registered with " + this.registry);
        }
        this.registry = registry;
        this.entity = registry.getEntity();
    }

    public EntityLocal getEntity() {
        return entity;
    }

    public boolean isActivated() {
        return activated;
    }

    /** Called by SensorRegistry.activateAdapters; starts feeding the sensors. */
    public void activateAdapter() {
        if (registry == null) throw new IllegalStateException(this + " is not registered");
        activated = true;
    }

    /** Called by SensorRegistry.close; stops feeding the sensors. */
    public void deactivateAdapter() {
        activated = false;
    }
}
