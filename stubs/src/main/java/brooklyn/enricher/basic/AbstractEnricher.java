// Stand-in for the brooklyn management platform (not available here): only what 001_monterey calls.
package brooklyn.enricher.basic;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import brooklyn.entity.Entity;
import brooklyn.entity.basic.EntityLocal;
import brooklyn.event.Sensor;
import brooklyn.event.SensorEventListener;
import brooklyn.management.ManagementContext;

/** Derives sensor values of the entity it is added to from sensor events it subscribes to. */
public abstract class AbstractEnricher {
    protected EntityLocal entity;
    private final List<ManagementContext.SubscriptionHandle> subscriptions = new CopyOnWriteArrayList<ManagementContext.SubscriptionHandle>();

    public void setEntity(EntityLocal entity) {
        this.entity = entity;
    }

    public EntityLocal getEntity() {
        return entity;
    }

    protected <T> ManagementContext.SubscriptionHandle subscribe(Entity producer, Sensor<T> sensor, SensorEventListener<? super T> listener) {
        ManagementContext.SubscriptionHandle handle = entity.subscribe(producer, sensor, listener);
        subscriptions.add(handle);
        return handle;
    }

    /** Drops this enricher's subscriptions. */
    public void destroy() {
        for (ManagementContext.SubscriptionHandle handle : subscriptions) {
            entity.unsubscribe(handle);
        }
        subscriptions.clear();
    }
}
