// Stand-in for the brooklyn management platform (not available here): only what 001_monterey calls.
package brooklyn.entity.group;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import brooklyn.entity.Entity;
import brooklyn.entity.basic.AbstractGroup;
import brooklyn.entity.basic.EntityFactories;
import brooklyn.entity.trait.Startable;
import brooklyn.location.Location;
import brooklyn.management.Task;
import brooklyn.util.exceptions.Exceptions;
import brooklyn.util.flags.SetFromFlag;

import com.google.common.base.Preconditions;

/** One member per location, made by the "factory" flag and started in that location. */
public class DynamicFabric extends AbstractGroup implements Startable {
    // no initializer: flags are set by the AbstractEntity constructor
    @SetFromFlag
    private Object factory;

    public DynamicFabric() {
        this(null, null);
    }

    public DynamicFabric(Map flags) {
        this(flags, null);
    }

    public DynamicFabric(Entity owner) {
        this(null, owner);
    }

    public DynamicFabric(Map flags, Entity owner) {
        super(flags, owner);
    }

    @Override
    public void start(Collection<? extends Location> locs) {
        Preconditions.checkNotNull(locs, "locations");
        Preconditions.checkNotNull(factory, "factory flag of %s", this);
        Map<Entity, Task<?>> tasks = new LinkedHashMap<Entity, Task<?>>();
        for (final Location loc : locs) {
            if (!getLocations().contains(loc)) getLocations().add(loc);
            final Entity member = EntityFactories.newEntity(factory, new LinkedHashMap<Object, Object>(), this);
            addMember(member);
            tasks.put(member, getManagementContext().submit(new Runnable() {
                @Override public void run() {
                    if (member instanceof Startable) ((Startable) member).start(Collections.singletonList(loc));
                }
            }));
        }
        waitForTasksOnStart(tasks);
        setAttribute(SERVICE_UP, true);
    }

    /** Waits for the members' start tasks; fails with the first failure. */
    protected void waitForTasksOnStart(Map<Entity, Task<?>> tasks) {
        for (Map.Entry<Entity, Task<?>> entry : tasks.entrySet()) {
            try {
                entry.getValue().get();
            } catch (Exception e) {
                throw Exceptions.propagate(e);
            }
        }
    }

    @Override
    public void stop() {
        setAttribute(SERVICE_UP, false);
        Throwable failure = null;
        for (Entity member : getMembers()) {
            try {
                if (member instanceof Startable) ((Startable) member).stop();
            } catch (Exception e) {
                LOG.warn("Fabric "+this+": failed to stop "+member, e);
                if (failure == null) failure = e;
            }
            removeMember(member);
            removeOwnedChild(member);
            if (getManagementContext().isManaged(member)) getManagementContext().unmanage(member);
        }
        if (failure != null) throw Exceptions.propagate(failure);
    }

    @Override
    public void restart() {
        List<Location> locs = new ArrayList<Location>(getLocations());
        stop();
        getLocations().clear();
        start(locs);
    }
}
