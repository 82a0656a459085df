package monterey.venue.management;

import monterey.actor.ActorRef;

/**
 * Listener for actor lifecycle changes in a venue.
 */
public interface ActorLifecycleListener {

    /** An actor was created in, or moved into, the venue. */
    void onActorAdded(ActorRef actorRef);

    /** An actor was terminated in, or moved out of, the venue. */
    void onActorRemoved(ActorRef actorRef);
}
