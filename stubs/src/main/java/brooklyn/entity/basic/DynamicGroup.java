// Stand-in for the brooklyn management platform (not available here): only what 001_monterey calls.
package brooklyn.entity.basic;

import java.util.Map;

import brooklyn.entity.Entity;
import brooklyn.event.Sensor;
import brooklyn.event.SensorEvent;
import brooklyn.event.SensorEventListener;

import com.google.common.base.Predicate;

/**
 * A group whose members are the managed entities that pass its filter. Membership is evaluated over all
 * managed entities when the filter is set, and for the source of each event of a sensor added with
 * {@link #addSubscription(Entity, Sensor, Predicate)}.
 */
public class DynamicGroup extends AbstractGroup {
    private volatile Predicate<? super Entity> entityFilter;

    public DynamicGroup() {
        this(null, null);
    }

    public DynamicGroup(Map flags) {
        this(flags, null);
    }

    public DynamicGroup(Entity owner) {
        this(null, owner);
    }

    public DynamicGroup(Map flags, Entity owner) {
        super(flags, owner);
    }

    public void setEntityFilter(Predicate<? super Entity> filter) {
        entityFilter = filter;
        rescanEntities();
    }

    /** Re-evaluates the event source's membership on each event of the sensor (from producer, or any entity when null) that passes the filter. */
    public <T> void addSubscription(Entity producer, Sensor<T> sensor, final Predicate<? super SensorEvent<T>> filter) {
        subscribe(producer, sensor, new SensorEventListener<T>() {
            @Override
            public void onEvent(SensorEvent<T> event) {
                if (filter == null || filter.apply(event)) onEntityChanged(event.getSource());
            }
        });
    }

    public <T> void addSubscription(Entity producer, Sensor<T> sensor) {
        addSubscription(producer, sensor, null);
    }

    /** Re-evaluates membership of every managed entity. */
    public void rescanEntities() {
        for (Entity member : getMembers()) {
            if (!accepts(member)) removeMember(member);
        }
        for (Entity e : getManagementContext().getEntities()) {
            if (accepts(e)) addMember(e);
        }
    }

    protected void onEntityChanged(Entity entity) {
        if (accepts(entity)) {
            addMember(entity);
        } else {
            removeMember(entity);
        }
    }

    protected boolean accepts(Entity entity) {
        Predicate<? super Entity> filter = entityFilter;
        return filter != null && entity != this && getManagementContext().isManaged(entity) && filter.apply(entity);
    }
}
