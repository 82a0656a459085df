// Stand-in for the brooklyn management platform (not available here): only what 001_monterey calls.
package brooklyn.entity.basic;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import brooklyn.entity.Entity;
import brooklyn.event.basic.BasicAttributeSensor;
import brooklyn.event.basic.BasicNotificationSensor;

/** An entity with members; emits MEMBER_ADDED / MEMBER_REMOVED (with the member) when they change. */
public abstract class AbstractGroup extends AbstractEntity {
    public static final BasicNotificationSensor<Entity> MEMBER_ADDED = new BasicNotificationSensor<Entity>(Entity.class,
            "group.members.added", "Entity added to group members");
    public static final BasicNotificationSensor<Entity> MEMBER_REMOVED = new BasicNotificationSensor<Entity>(Entity.class,
            "group.members.removed", "Entity removed from group members");
    public static final BasicAttributeSensor<Integer> GROUP_SIZE = new BasicAttributeSensor<Integer>(Integer.class,
            "group.members.count", "Number of members");

    // no initializer: the AbstractEntity constructor may already see this group as managed
    private Set<Entity> members;

    public AbstractGroup() {
        this(null, null);
    }

    public AbstractGroup(Map flags) {
        this(flags, null);
    }

    public AbstractGroup(Entity owner) {
        this(null, owner);
    }

    public AbstractGroup(Map flags, Entity owner) {
        super(flags, owner);
        synchronized (this) {
            if (members == null) members = new LinkedHashSet<Entity>();
        }
    }

    public Collection<Entity> getMembers() {
        synchronized (this) {
            return (members == null) ? new ArrayList<Entity>() : new ArrayList<Entity>(members);
        }
    }

    public int getCurrentSize() {
        synchronized (this) {
            return (members == null) ? 0 : members.size();
        }
    }

    /** Adds the member; returns whether it was not already one. */
    public boolean addMember(Entity member) {
        int size;
        synchronized (this) {
            if (members == null) members = new LinkedHashSet<Entity>();
            if (!members.add(member)) return false;
            size = members.size();
        }
        setAttribute(GROUP_SIZE, size);
        emit(MEMBER_ADDED, member);
        return true;
    }

    /** Removes the member; returns whether it was one. */
    public boolean removeMember(Entity member) {
        int size;
        synchronized (this) {
            if (members == null || !members.remove(member)) return false;
            size = members.size();
        }
        setAttribute(GROUP_SIZE, size);
        emit(MEMBER_REMOVED, member);
        return true;
    }
}
