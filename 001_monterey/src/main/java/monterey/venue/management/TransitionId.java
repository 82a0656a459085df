/*
 * Serializable key for one transition whose equality, hash and string form come only from its id
 * string; a null id is allowed and equals another null id.
 */
package monterey.venue.management;

import java.io.Serializable;

/**
 * Identifies a Transition by a string id.
 */
public class TransitionId implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String id;

    public TransitionId(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    @Override
    public boolean equals(Object obj) {
        // Only another TransitionId can be equal, not a VenueId with the same string.
        return obj instanceof TransitionId && java.util.Objects.equals(id, ((TransitionId) obj).id);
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
