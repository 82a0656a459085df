/*
 * Serializable description of an actor to create: a type name (PojoFactory loads it as a class
 * name), an id that may be assigned later, display text, configuration, and whether the actor may
 * be moved between venues.
 */
package monterey.actor;

import java.io.Serializable;
import java.util.Map;

public class ActorSpec implements Serializable {
    private static final long serialVersionUID = 1L;

    public enum ActorMovability { MOVABLE, IMMOVABLE }

    private final String type;
    /**
     * Not final, unlike the other fields: the id may be null at construction and filled in later
     * through setId, and hasId tells which case holds.
     */
    private String id;
    private final String displayName;
    private final String description;
    private final Map<String, Object> configuration;
    private final ActorMovability movability;

    public ActorSpec(String type, String id, String displayName, String description,
            Map<String, Object> configuration, ActorMovability movability) {
        this.type = type;
        this.id = id;
        this.displayName = displayName;
        this.description = description;
        // The map is stored as given, not copied, so later changes by the caller show through
        // getConfiguration.
        this.configuration = configuration;
        this.movability = movability;
    }

    public String getType() { return type; }
    public String getId() { return id; }
    public boolean hasId() { return id != null; }
    public void setId(String id) { this.id = id; }
    public String getDisplayName() { return displayName; }
    public String getDescription() { return description; }
    public Map<String, Object> getConfiguration() { return configuration; }
    public ActorMovability getMovability() { return movability; }

    @Override
    public String toString() {
        return "ActorSpec[" + id + ", " + type + ", " + movability + "]";
    }
}
