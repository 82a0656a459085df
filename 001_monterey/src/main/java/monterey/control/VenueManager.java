/*
 * Requests take a TransitionId and return without waiting. The caller then blocks on
 * waitForTransition with the same id until the venue reports completion.
 */
package monterey.control;

import java.util.Set;

import monterey.actor.ActorRef;
import monterey.actor.ActorSpec;
import monterey.venue.management.BrokerId;
import monterey.venue.management.TransitionId;
import monterey.venue.management.VenueId;
import monterey.venue.management.VenueOutboundListener;

/**
 * Management-side proxy for a venue: sends it requests and waits for the transitions they belong to.
 */
public interface VenueManager extends AbstractMontereyManager {

    VenueId getId();

    /**
     * The venue must report completions to this listener for waitForTransition to return.
     */
    VenueOutboundListener getVenueOutboundListener();

    void start(TransitionId transitionId);

    void shutdown(TransitionId transitionId);

    void addBroker(TransitionId transitionId, BrokerId brokerId);

    /**
     * May block, unlike the other requests, and so can be interrupted.
     */
    void switchoverPrimaryBroker(TransitionId transitionId, BrokerId brokerId) throws InterruptedException;

    void moveOutActor(TransitionId transitionId, ActorRef actorRef, VenueId destinationVenue);

    void terminateActor(TransitionId transitionId, ActorRef actorRef, boolean force);

    /**
     * Blocks until the venue reports the transition with this id.
     */
    void waitForTransition(TransitionId transitionId) throws InterruptedException;

    Set<ActorRef> getActorsMatching(ActorSpec.ActorMovability movability);

    boolean isPlannedTerminating();

    /**
     * A planned-terminating venue stays alive; DefaultReconfigurationPolicy still skips it as a
     * destination.
     */
    void setPlannedTerminating(boolean val);

    boolean isTerminated();

    void setTerminated();

    boolean isFailed();

    void setFailed(Throwable cause);

    /**
     * True while the venue is neither terminated nor failed.
     */
    boolean isAlive();
}
