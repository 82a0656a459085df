// Stand-in for the brooklyn management platform (not available here): only what 001_monterey calls.
package brooklyn.location.basic;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import brooklyn.location.Location;

public abstract class AbstractLocation implements Location {
    private final String id;
    private final String name;
    private Location parentLocation;
    private final Collection<Location> childLocations = new CopyOnWriteArrayList<Location>();

    public AbstractLocation() {
        this(Collections.emptyMap());
    }

    /** Flags: "id", "name", "parentLocation". */
    public AbstractLocation(Map<?, ?> flags) {
        Object idFlag = flags.get("id");
        id = (idFlag != null) ? idFlag.toString() : UUID.randomUUID().toString().substring(0, 8);
        Object nameFlag = flags.get("name");
        name = (nameFlag != null) ? nameFlag.toString() : getClass().getSimpleName()+":"+id;
        Object parent = flags.get("parentLocation");
        if (parent != null) setParentLocation((Location) parent);
    }

    @Override public String getId() { return id; }
    @Override public String getName() { return name; }
    @Override public Location getParentLocation() { return parentLocation; }
    @Override public Collection<Location> getChildLocations() { return Collections.unmodifiableCollection(childLocations); }

    public void setParentLocation(Location parent) {
        if (parentLocation == parent) return;
        if (parentLocation instanceof AbstractLocation) ((AbstractLocation) parentLocation).childLocations.remove(this);
        parentLocation = parent;
        if (parent instanceof AbstractLocation) ((AbstractLocation) parent).childLocations.add(this);
    }

    @Override
    public String toString() {
        return name;
    }
}
