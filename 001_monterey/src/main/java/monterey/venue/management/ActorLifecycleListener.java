package monterey.venue.management;

/**
 * Listener for actor lifecycle changes in a venue.
 */
public interface ActorLifecycleListener {
}
