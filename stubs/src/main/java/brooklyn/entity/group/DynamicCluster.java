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

/**
 * A group of members made by the "factory" flag, all started in this cluster's location;
 * "initialSize" (default 1) members are made on start.
 */
public class DynamicCluster extends AbstractGroup implements Startable {
    // no initializers: flags are set by the AbstractEntity constructor
    @SetFromFlag
    private Object factory;

    @SetFromFlag
    private Integer initialSize;

    public DynamicCluster() {
        this(null, null);
    }

    public DynamicCluster(Map flags) {
        this(flags, null);
    }

    public DynamicCluster(Entity owner) {
        this(null, owner);
    }

    public DynamicCluster(Map flags, Entity owner) {
        super(flags, owner);
    }

    @Override
    public void start(Collection<? extends Location> locs) {
        Preconditions.checkNotNull(locs, "locations");
        // Every location given is kept and later handed to each new member. Brooklyn's own
        // DynamicCluster instead rejects a start call unless exactly one location is supplied.
        for (Location loc : locs) {
            if (!getLocations().contains(loc)) getLocations().add(loc);
        }
        resize((initialSize != null) ? initialSize : 1);
        setAttribute(SERVICE_UP, true);
    }

    @Override
    public void stop() {
        setAttribute(SERVICE_UP, false);
        Map<Entity, Task<?>> tasks = new LinkedHashMap<Entity, Task<?>>();
        for (final Entity member : getMembers()) {
            if (member instanceof Startable) {
                tasks.put(member, getManagementContext().submit(new Runnable() {
                    @Override public void run() { ((Startable) member).stop(); }
                }));
            }
        }
        waitForTasks(tasks);
        for (Entity member : getMembers()) {
            removeMember(member);
            unmanageNode(member);
        }
    }

    @Override
    public void restart() {
        List<Location> locs = new ArrayList<Location>(getLocations());
        stop();
        start(locs);
    }

    /** Grows (making and starting members) or shrinks (stopping the newest) to the desired size; returns the new size. */
    public Integer resize(Integer desiredSize) {
        int desired = Preconditions.checkNotNull(desiredSize, "desiredSize");
        int delta = desired - getCurrentSize();
        if (delta > 0) {
            Preconditions.checkState(!getLocations().isEmpty(), "Cluster %s has no location", this);
            final Collection<Location> locs = Collections.unmodifiableList(new ArrayList<Location>(getLocations()));
            Map<Entity, Task<?>> tasks = new LinkedHashMap<Entity, Task<?>>();
            for (int i = 0; i < delta; i++) {
                final Entity member = addNode();
                tasks.put(member, getManagementContext().submit(new Runnable() {
                    @Override public void run() {
                        if (member instanceof Startable) ((Startable) member).start(locs);
                    }
                }));
            }
            waitForTasksOnEntityStart(tasks);
        } else if (delta < 0) {
            List<Entity> members = new ArrayList<Entity>(getMembers());
            Collections.reverse(members);
            for (Entity member : members.subList(0, -delta)) {
                removeNode(member);
            }
        }
        return getCurrentSize();
    }

    /** Makes a member with the factory and adds it. */
    protected Entity addNode() {
        Preconditions.checkNotNull(factory, "factory flag of %s", this);
        Entity member = EntityFactories.newEntity(factory, new LinkedHashMap<Object, Object>(), this);
        addMember(member);
        return member;
    }

    /** Waits for the members' start tasks; fails with the first failure. */
    protected void waitForTasksOnEntityStart(Map<Entity, Task<?>> tasks) {
        waitForTasks(tasks);
    }

    private void waitForTasks(Map<Entity, Task<?>> tasks) {
        Throwable failure = null;
        for (Map.Entry<Entity, Task<?>> entry : tasks.entrySet()) {
            try {
                entry.getValue().get();
            } catch (InterruptedException e) {
                throw Exceptions.propagate(e);
            } catch (Throwable t) {
                LOG.warn("Cluster "+this+": task failed for "+entry.getKey(), t);
                if (failure == null) failure = t;
            }
        }
        if (failure != null) throw Exceptions.propagate(failure);
    }

    /** Removes the member, stops it (a failure to stop is logged) and unmanages it. */
    public boolean removeNode(Entity member) {
        if (!removeMember(member)) return false;
        if (member instanceof Startable) {
            try {
                ((Startable) member).stop();
            } catch (Exception e) {
                LOG.warn("Cluster "+this+": failed to stop removed member "+member, e);
            }
        }
        unmanageNode(member);
        return true;
    }

    private void unmanageNode(Entity member) {
        removeOwnedChild(member);
        if (getManagementContext().isManaged(member)) getManagementContext().unmanage(member);
    }
}
