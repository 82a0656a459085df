/*
 * Minimal serializable ActorRef that carries only an id string; equality, hash and string form all
 * come from that id, and a null id is allowed.
 */
package monterey.venue.management;

import java.io.Serializable;

import monterey.actor.ActorRef;

/**
 * An {@link ActorRef} holding just the actor's id.
 */
public class BasicActorRef implements ActorRef, Serializable {
    private static final long serialVersionUID = 1L;

    private final String id;

    public BasicActorRef(String id) {
        this.id = id;
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public boolean equals(Object obj) {
        // Equal to any ActorRef, of any class, whose getId matches, including a null id matching
        // null.
        return obj instanceof ActorRef && java.util.Objects.equals(id, ((ActorRef) obj).getId());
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
