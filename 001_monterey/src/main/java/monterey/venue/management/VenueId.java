/*
 * Serializable venue key whose equality, hash and string form come only from its id string, so ids
 * built from the same string are interchangeable as map keys.
 */
package monterey.venue.management;

import java.io.Serializable;

/**
 * Identifies a Venue by a string id.
 */
public class VenueId implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String id;

    public VenueId(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    @Override
    public boolean equals(Object obj) {
        // Null ids compare equal to each other.
        return obj instanceof VenueId && java.util.Objects.equals(id, ((VenueId) obj).id);
    }

    @Override
    public int hashCode() {
        return java.util.Objects.hashCode(id);
    }

    @Override
    public String toString() {
        return id;
    }
}
