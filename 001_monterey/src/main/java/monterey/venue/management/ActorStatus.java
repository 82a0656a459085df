package monterey.venue.management;

/**
 * Lifecycle status of an actor in a venue.
 */
public enum ActorStatus {
    INITIALIZING, RUNNING, MOVING_IN, MOVING_OUT, MOVED_OUT, TERMINATED, FAILED
}
