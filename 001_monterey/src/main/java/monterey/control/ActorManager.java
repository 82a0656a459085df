/*
 * Gives transitions an actor's location, which ActorMigrationTransition changes after a move, and
 * the termination flags that ActorTerminationTransition sets.
 */
package monterey.control;

import monterey.actor.ActorRef;
import monterey.venue.management.VenueId;

/**
 * Management-side proxy for an actor.
 */
public interface ActorManager extends AbstractMontereyManager {

    ActorRef getId();

    VenueId getVenueId();

    void setVenueId(VenueId val);

    boolean isPlannedTerminating();

    void setPlannedTerminating(boolean val);

    boolean isTerminated();

    void setTerminated();
}
